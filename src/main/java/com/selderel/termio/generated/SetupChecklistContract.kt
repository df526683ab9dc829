/*
 * Holds the fixed data and two pure functions behind a four-step phone setup checklist. Each row
 * descriptor ties a row id to visibility, predicate and action keys and to copy keys, and
 * localizedCopy turns those copy keys into text for five locales. A caller maps each row's
 * observation to a state with state, collects a map from row id to state plus the set of row ids
 * it shows, and passes both to isComplete. isComplete reads only each descriptor's id and required
 * flag and never evaluates visibility keys, so the caller's visible set alone decides which rows
 * count. Every member is a val or a function over read-only lists and maps, so calls share no
 * changing state and can come in any order.
 */
package com.selderel.termio.generated

// Declares the completion rule version, the ordered row identifiers and the row descriptors for the
// phone setup checklist.
object SetupChecklistContract {
    /**
     * Labels the rule that isComplete implements. Nothing in this object reads the number, so it
     * only stays accurate if it is raised whenever what isComplete checks changes.
     */
    const val completionRuleVersion = 1
    /**
     * Holds the same four ids as rows, in the same order, but nothing checks that the two stay in
     * step. isComplete matches ids by exact string equality against the caller's states map and
     * visible set. A rename therefore has to reach this list, the matching descriptor, and every
     * map and set that callers build. Otherwise the row silently drops out of the visible filter
     * or reads as having no state.
     */
    val rowIDs = listOf(
        "phone.account_signed_in",
        "phone.mac_seen",
        "phone.mac_connected",
        "phone.device_authorized"
    )
    /**
     * Descriptors are built positionally: id, two booleans, a visibility key, a title copy key,
     * predicate and action keys, a string, a list of strings, then a copy key for each of the
     * seven states. Only the UNKNOWN copy key is specific to each row; the other six are shared
     * setup.state keys. Every one of these keys is present in all five locales of localizedCopy.
     * Only phone.device_authorized has a visibility key other than ALWAYS. If the first three ids
     * are visible and mapped to COMPLETE, isComplete returns true even though that fourth row has
     * no entry. Add its id to the visible set with no state, or with any state but COMPLETE, and
     * the result turns false. An empty visible set filters every row out, and all over an empty
     * list returns true.
     */
    val rows = listOf(
        SetupChecklistRowDescriptor(
            "phone.account_signed_in",
            true,
            false,
            SetupChecklistVisibilityKey.ALWAYS,
            "setup.phone.account_signed_in.title",
            SetupChecklistPredicateKey.PHONEACCOUNTVALIDATED,
            SetupChecklistActionKey.OPENACCOUNTSIGNIN,
            "relayValidatedAccountIdentity",
            listOf("coldLaunchValidation", "signInCompletion", "foreground", "authenticationFailure"),
            mapOf(SetupChecklistState.UNKNOWN to "setup.phone.account_signed_in.unknown", SetupChecklistState.BLOCKED to "setup.state.blocked", SetupChecklistState.ACTIONREQUIRED to "setup.state.action_required", SetupChecklistState.INPROGRESS to "setup.state.in_progress", SetupChecklistState.WAITINGEXTERNAL to "setup.state.waiting_external", SetupChecklistState.COMPLETE to "setup.state.complete", SetupChecklistState.ERROR to "setup.state.error")
        ),
        SetupChecklistRowDescriptor(
            "phone.mac_seen",
            true,
            false,
            SetupChecklistVisibilityKey.ALWAYS,
            "setup.phone.mac_seen.title",
            SetupChecklistPredicateKey.RELAYMACOBSERVED,
            SetupChecklistActionKey.OPENPAIRINGCODE,
            "relayMacSetupState",
            listOf("entry", "foreground", "incompleteEightSecondPoll"),
            mapOf(SetupChecklistState.UNKNOWN to "setup.phone.mac_seen.unknown", SetupChecklistState.BLOCKED to "setup.state.blocked", SetupChecklistState.ACTIONREQUIRED to "setup.state.action_required", SetupChecklistState.INPROGRESS to "setup.state.in_progress", SetupChecklistState.WAITINGEXTERNAL to "setup.state.waiting_external", SetupChecklistState.COMPLETE to "setup.state.complete", SetupChecklistState.ERROR to "setup.state.error")
        ),
        SetupChecklistRowDescriptor(
            "phone.mac_connected",
            true,
            false,
            SetupChecklistVisibilityKey.ALWAYS,
            "setup.phone.mac_connected.title",
            SetupChecklistPredicateKey.RELAYDAEMONASSOCIATED,
            SetupChecklistActionKey.OPENPAIRINGCODE,
            "relayBootstrapHasPairedDaemon",
            listOf("pairCompletion", "foreground", "incompleteEightSecondPoll"),
            mapOf(SetupChecklistState.UNKNOWN to "setup.phone.mac_connected.unknown", SetupChecklistState.BLOCKED to "setup.state.blocked", SetupChecklistState.ACTIONREQUIRED to "setup.state.action_required", SetupChecklistState.INPROGRESS to "setup.state.in_progress", SetupChecklistState.WAITINGEXTERNAL to "setup.state.waiting_external", SetupChecklistState.COMPLETE to "setup.state.complete", SetupChecklistState.ERROR to "setup.state.error")
        ),
        SetupChecklistRowDescriptor(
            "phone.device_authorized",
            true,
            true,
            SetupChecklistVisibilityKey.PHONEDEVICEAUTHORIZATIONUNRESOLVED,
            "setup.phone.device_authorized.title",
            SetupChecklistPredicateKey.PHONEDEVICEAUTHORIZED,
            SetupChecklistActionKey.OPENPHONEAPPROVAL,
            "relayDeviceEnrollmentStatus",
            listOf("enrollmentResponse", "foreground", "approvalEightSecondPoll"),
            mapOf(SetupChecklistState.UNKNOWN to "setup.phone.device_authorized.unknown", SetupChecklistState.BLOCKED to "setup.state.blocked", SetupChecklistState.ACTIONREQUIRED to "setup.state.action_required", SetupChecklistState.INPROGRESS to "setup.state.in_progress", SetupChecklistState.WAITINGEXTERNAL to "setup.state.waiting_external", SetupChecklistState.COMPLETE to "setup.state.complete", SetupChecklistState.ERROR to "setup.state.error")
        ),
    )

    /**
     * The row state for one observation. Only an observed true completes a row; an observed false
     * or a revoked observation asks the user to act.
     */
    fun state(observation: SetupChecklistObservation): SetupChecklistState = when (observation) {
        // UNKNOWN passes straight through. The row then shows its own UNKNOWN copy, such as
        // setup.phone.mac_seen.unknown, not one of the shared state keys.
        SetupChecklistObservation.UNKNOWN -> SetupChecklistState.UNKNOWN
        // BLOCKED keeps its name. Its shared copy tells the user to finish the step above first,
        // so the row only makes sense below the step it waits on.
        SetupChecklistObservation.BLOCKED -> SetupChecklistState.BLOCKED
        // OBSERVEDFALSE and REVOKED (two lines down) both become ACTIONREQUIRED. From the state
        // alone a step never done looks the same as one that was undone, so a caller that needs
        // the difference must keep the observation itself.
        SetupChecklistObservation.OBSERVEDFALSE -> SetupChecklistState.ACTIONREQUIRED
        // This is the only branch that yields COMPLETE, the one state isComplete accepts. Every
        // other observation, including UNKNOWN while a check is still pending, keeps a visible
        // required row from counting as done.
        SetupChecklistObservation.OBSERVEDTRUE -> SetupChecklistState.COMPLETE
        SetupChecklistObservation.REVOKED -> SetupChecklistState.ACTIONREQUIRED
        // No branch yields INPROGRESS or WAITINGEXTERNAL, although every descriptor carries copy
        // keys for them, so those states can only come from elsewhere. The when is an expression
        // with no else branch. Adding a constant to SetupChecklistObservation therefore stops
        // compilation until it is given a state here.
        SetupChecklistObservation.SOURCEERROR -> SetupChecklistState.ERROR
    }

    /**
     * Completion rule version 1: every required row that is visible must be COMPLETE. A visible
     * required row with no state counts as not complete.
     */
    fun isComplete(states: Map<String, SetupChecklistState>, visibleRowIDs: Set<String>): Boolean =
        rows.filter { it.required && it.id in visibleRowIDs }
            .all { states[it.id] == SetupChecklistState.COMPLETE }

    /** Checklist copy by locale key ("en", "zh-rCN", "de", "ja", "ko"), then by copy key. */
    val localizedCopy: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            "setup.phone.account_signed_in.title" to "Sign in to Termio",
            "setup.phone.account_signed_in.unknown" to "Checking your account…",
            "setup.phone.account_signed_in.instruction" to "Sign in with your Termio account on this phone.",
            "setup.phone.mac_seen.title" to "Install Termio on your Mac",
            "setup.phone.mac_seen.unknown" to "Looking for your Mac…",
            "setup.phone.mac_seen.instruction" to "Download the Termio Mac app, open it and sign in with the same account.",
            "setup.phone.mac_connected.title" to "Pair your Mac",
            "setup.phone.mac_connected.unknown" to "Checking the pairing…",
            "setup.phone.mac_connected.instruction" to "Show a pairing code here and type it into Termio on your Mac.",
            "setup.phone.device_authorized.title" to "Approve this phone",
            "setup.phone.device_authorized.unknown" to "Checking this phone's approval…",
            "setup.phone.device_authorized.instruction" to "Approve this phone from your Mac. This step updates on its own.",
            "setup.phone.signed_out.preview" to "Run and watch your AI agents on your Mac from your phone.",
            "setup.state.blocked" to "Finish the step above first.",
            "setup.state.action_required" to "Action needed.",
            "setup.state.in_progress" to "In progress…",
            "setup.state.waiting_external" to "Waiting for your Mac…",
            "setup.state.complete" to "Done.",
            "setup.state.error" to "Couldn't check this step. Try again.",
        ),
        "zh-rCN" to mapOf(
            "setup.phone.account_signed_in.title" to "登录 Termio",
            "setup.phone.account_signed_in.unknown" to "正在检查账号…",
            "setup.phone.account_signed_in.instruction" to "在这台手机上登录你的 Termio 账号。",
            "setup.phone.mac_seen.title" to "在 Mac 上安装 Termio",
            "setup.phone.mac_seen.unknown" to "正在查找你的 Mac…",
            "setup.phone.mac_seen.instruction" to "下载 Termio Mac 应用，打开后用同一账号登录。",
            "setup.phone.mac_connected.title" to "配对你的 Mac",
            "setup.phone.mac_connected.unknown" to "正在检查配对…",
            "setup.phone.mac_connected.instruction" to "在这里显示配对码，并在 Mac 上的 Termio 中输入。",
            "setup.phone.device_authorized.title" to "批准这台手机",
            "setup.phone.device_authorized.unknown" to "正在检查这台手机的批准状态…",
            "setup.phone.device_authorized.instruction" to "在你的 Mac 上批准这台手机。此步骤会自动更新。",
            "setup.phone.signed_out.preview" to "用手机运行和查看 Mac 上的 AI 代理。",
            "setup.state.blocked" to "请先完成上一步。",
            "setup.state.action_required" to "需要操作。",
            "setup.state.in_progress" to "进行中…",
            "setup.state.waiting_external" to "正在等待你的 Mac…",
            "setup.state.complete" to "已完成。",
            "setup.state.error" to "无法检查此步骤，请重试。",
        ),
        "de" to mapOf(
            "setup.phone.account_signed_in.title" to "Bei Termio anmelden",
            "setup.phone.account_signed_in.unknown" to "Konto wird geprüft…",
            "setup.phone.account_signed_in.instruction" to "Melde dich auf diesem Telefon mit deinem Termio-Konto an.",
            "setup.phone.mac_seen.title" to "Termio auf dem Mac installieren",
            "setup.phone.mac_seen.unknown" to "Dein Mac wird gesucht…",
            "setup.phone.mac_seen.instruction" to "Lade die Termio-Mac-App, öffne sie und melde dich mit demselben Konto an.",
            "setup.phone.mac_connected.title" to "Mac koppeln",
            "setup.phone.mac_connected.unknown" to "Kopplung wird geprüft…",
            "setup.phone.mac_connected.instruction" to "Zeige hier einen Kopplungscode an und gib ihn in Termio auf deinem Mac ein.",
            "setup.phone.device_authorized.title" to "Dieses Telefon freigeben",
            "setup.phone.device_authorized.unknown" to "Freigabe dieses Telefons wird geprüft…",
            "setup.phone.device_authorized.instruction" to "Gib dieses Telefon auf deinem Mac frei. Dieser Schritt aktualisiert sich selbst.",
            "setup.phone.signed_out.preview" to "Steuere und beobachte die KI-Agenten auf deinem Mac vom Telefon aus.",
            "setup.state.blocked" to "Schließe zuerst den Schritt darüber ab.",
            "setup.state.action_required" to "Aktion erforderlich.",
            "setup.state.in_progress" to "Läuft…",
            "setup.state.waiting_external" to "Warte auf deinen Mac…",
            "setup.state.complete" to "Erledigt.",
            "setup.state.error" to "Dieser Schritt konnte nicht geprüft werden. Versuche es erneut.",
        ),
        "ja" to mapOf(
            "setup.phone.account_signed_in.title" to "Termio にサインイン",
            "setup.phone.account_signed_in.unknown" to "アカウントを確認しています…",
            "setup.phone.account_signed_in.instruction" to "このスマートフォンで Termio アカウントにサインインしてください。",
            "setup.phone.mac_seen.title" to "Mac に Termio をインストール",
            "setup.phone.mac_seen.unknown" to "Mac を探しています…",
            "setup.phone.mac_seen.instruction" to "Termio の Mac アプリをダウンロードして開き、同じアカウントでサインインしてください。",
            "setup.phone.mac_connected.title" to "Mac をペアリング",
            "setup.phone.mac_connected.unknown" to "ペアリングを確認しています…",
            "setup.phone.mac_connected.instruction" to "ここにペアリングコードを表示し、Mac の Termio に入力してください。",
            "setup.phone.device_authorized.title" to "このスマートフォンを承認",
            "setup.phone.device_authorized.unknown" to "このスマートフォンの承認を確認しています…",
            "setup.phone.device_authorized.instruction" to "Mac でこのスマートフォンを承認してください。この手順は自動で更新されます。",
            "setup.phone.signed_out.preview" to "Mac 上の AI エージェントをスマートフォンから操作・確認できます。",
            "setup.state.blocked" to "先に上の手順を完了してください。",
            "setup.state.action_required" to "操作が必要です。",
            "setup.state.in_progress" to "処理中…",
            "setup.state.waiting_external" to "Mac を待っています…",
            "setup.state.complete" to "完了。",
            "setup.state.error" to "この手順を確認できませんでした。もう一度お試しください。",
        ),
        "ko" to mapOf(
            "setup.phone.account_signed_in.title" to "Termio에 로그인",
            "setup.phone.account_signed_in.unknown" to "계정을 확인하는 중…",
            "setup.phone.account_signed_in.instruction" to "이 휴대폰에서 Termio 계정으로 로그인하세요.",
            "setup.phone.mac_seen.title" to "Mac에 Termio 설치",
            "setup.phone.mac_seen.unknown" to "Mac을 찾는 중…",
            "setup.phone.mac_seen.instruction" to "Termio Mac 앱을 다운로드해 열고 같은 계정으로 로그인하세요.",
            "setup.phone.mac_connected.title" to "Mac 페어링",
            "setup.phone.mac_connected.unknown" to "페어링을 확인하는 중…",
            "setup.phone.mac_connected.instruction" to "여기에 페어링 코드를 표시하고 Mac의 Termio에 입력하세요.",
            "setup.phone.device_authorized.title" to "이 휴대폰 승인",
            "setup.phone.device_authorized.unknown" to "이 휴대폰의 승인 상태를 확인하는 중…",
            "setup.phone.device_authorized.instruction" to "Mac에서 이 휴대폰을 승인하세요. 이 단계는 자동으로 업데이트됩니다.",
            "setup.phone.signed_out.preview" to "휴대폰에서 Mac의 AI 에이전트를 실행하고 지켜보세요.",
            "setup.state.blocked" to "먼저 위 단계를 완료하세요.",
            "setup.state.action_required" to "조치가 필요합니다.",
            "setup.state.in_progress" to "진행 중…",
            "setup.state.waiting_external" to "Mac을 기다리는 중…",
            "setup.state.complete" to "완료.",
            "setup.state.error" to "이 단계를 확인할 수 없습니다. 다시 시도하세요.",
        ),
    )
}
