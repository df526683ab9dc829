package com.selderel.termio

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selderel.termio.host.AppHost
import com.selderel.termio.host.RelayStandIn
import com.selderel.termio.host.FcmHost
import com.selderel.termio.host.Screen
import com.selderel.termio.di.AppContainer
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.UserEntry
import com.selderel.termio.store.MessageStore
import com.selderel.termio.stubs.playbilling.PlayBillingStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The live jobs, through MainActivity against the relay stand-in on a free loopback port. The test
 * plays the Mac and its agents through the stand-in's admin requests, and reads back what the app
 * wrote through the relay's own API.
 */
@RunWith(RobolectricTestRunner::class)
class LiveJobsTest {
    @get:Rule val relay = RelayStandIn()
    private lateinit var screen: Screen
    private lateinit var app: ActivityScenario<MainActivity>
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private val email = "ada@example.com"
    private val password = "correct-horse"

    @Before
    fun start() {
        // The first-run setup checklist has been seen, as after the app's first start.
        context.getSharedPreferences("termio_terminal", Context.MODE_PRIVATE)
            .edit().putBoolean("claudeBridge.onboardingComplete", true).commit()
        screen = Screen()
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stop() {
        app.close()
        screen.settle()
        System.clearProperty("termio.google.account")
    }

    /** A request to the stand-in: as the Mac (its admin requests) or as the account (a bearer token). */
    private fun http(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, String> {
        val c = URL("${relay.url}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
        return c.responseCode to text
    }

    /** The account signed in beside the app, on no device, to read back what the app wrote. */
    private fun token(deviceId: String? = null): String {
        val device = deviceId?.let { ""","deviceId":"$it","deviceName":"Ada's tablet"""" }.orEmpty()
        val body = """{"username":"$email","password":"$password"$device}"""
        return Regex("\"token\":\"(\\w+)\"").find(http("POST", "/api/auth/login", body).second)!!.groupValues[1]
    }

    private fun register() =
        http("POST", "/api/auth/register-public", """{"email":"$email","password":"$password","confirm_password":"$password"}""")

    private fun signIn(pass: String) {
        screen.type("login-username", email)
        screen.type("login-password", pass)
        screen.click("login-submit")
    }

    /** The app shows a pair code; the stand-in Mac types it in and its panes appear. */
    private fun pairByCode() {
        screen.waitForTag("never-paired-screen")
        val code = screen.text("pairmac-token").replace(" ", "")
        assertEquals(200, http("POST", "/admin/claim?code=$code").first)
        screen.click("pair-success-continue")
        screen.waitForTag("pane-card-%1")
    }

    private fun signInAndPair() {
        register()
        signIn(password)
        pairByCode()
    }

    @Test
    fun registerSignInAndPairAMacByCode() {
        screen.click("login-register-link")
        screen.type("register-email", email)
        screen.type("register-password", password)
        screen.type("register-confirm-password", password)
        screen.click("register-submit")
        screen.click("never-paired-signout")
        // A sign-out shows the last auth screen again: register, which links to sign-in.
        screen.click("register-signin-link")
        // Mistake: a wrong password is refused and the app stays on the sign-in screen.
        signIn("wrong-password")
        screen.waitForText("Wrong email/username or password.")
        screen.clear("login-password")
        screen.type("login-password", password)
        screen.click("login-submit")
        pairByCode()
    }

    @Test
    fun openAPaneSeeItsScreenAndSendAMessage() {
        signInAndPair()
        screen.click("pane-card-%1")
        // The terminal (xterm in a web view) shows the pane's screen; the composer sits below it.
        screen.waitForTag("terminal-slot")
        val token = token()
        // Mistake: an empty message is not sent.
        screen.click("composer-send")
        screen.run(500)
        assertEquals("""{"entries":[]}""", http("GET", "/api/messages?paneId=%251", token = token).second)
        screen.type("composer-input", "run the tests")
        screen.click("composer-send")
        screen.waitFor("the message at the relay") { http("GET", "/api/messages?paneId=%251", token = token).second.contains("run the tests") }
        assertTrue(http("GET", "/api/pane/snapshot?paneId=%251", token = token).second.contains("run the tests"))
        // Two pictures picked with one question: the question arrives with them.
        val pics = (1..2).map { i -> Uri.fromFile(File(context.cacheDir, "pic$i.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }) }
        screen.click("terminalNavAttachment.image")
        app.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, pics[0]).apply { addItem(ClipData.Item(pics[1])) } }) } }
        screen.type("composer-input", "what is wrong in these?")
        screen.click("composer-send")
        screen.waitFor("the pictures with their question at the relay") { http("GET", "/api/messages?paneId=%251", token = token).second.contains("\"text\":\"what is wrong in these?\"") }
        // A file and a picture sent together: the file takes the text, and the picture comes too.
        val pictures = { Regex("claude-bridge-images/").findAll(http("GET", "/api/messages?paneId=%251", token = token).second).count() }
        val picturesBefore = pictures()
        screen.click("terminalNavAttachment.image")
        app.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, pics[0]) }) } }
        screen.click("terminalNavAttachment.file")
        val notes = Uri.fromFile(File(context.cacheDir, "notes.txt").apply { writeText("todo") })
        app.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(notes)) } }
        screen.type("composer-input", "read this")
        screen.click("composer-send")
        screen.waitFor("the file with its text at the relay") { http("GET", "/api/messages?paneId=%251", token = token).second.contains("read this") }
        screen.waitFor("the picture at the relay") { pictures() > picturesBefore }
    }

    @Test
    fun theBoardShowsATaskAndVerifiesItOnceDone() {
        signInAndPair()
        val token = token()
        val created = http("POST", "/api/tasks", """{"title":"Write the changelog","agentTeam":"docs"}""", token)
        val id = Regex("\"id\":\"([\\w-]+)\"").find(created.second)!!.groupValues[1]
        screen.click("tab-board")
        screen.waitForTag("task-card-$id")
        // Mistake guarded: a task not yet done offers no verify.
        assertFalse(screen.has("task-verify-$id"))
        assertEquals(200, http("POST", "/admin/task-done?id=$id").first)
        // The board loads when it is shown: back to it from another tab.
        screen.click("tab-inbox")
        screen.click("tab-board")
        screen.click("task-verify-$id")
        screen.waitFor("the task verified") { http("GET", "/api/tasks/$id", token = token).second.contains("\"status\":\"verified\"") }
    }

    @Test
    fun theInboxRepliesToAnAgentAndMarksItsThreadRead() {
        signInAndPair()
        assertEquals(200, http("POST", "/admin/inbox?paneId=%251", "The build is green").first)
        val token = token()
        screen.click("tab-inbox")
        screen.click("inbox-thread-claude-1")
        screen.waitForText("The build is green")
        screen.waitFor("the thread read") { http("GET", "/api/inbox/threads", token = token).second.contains("\"unreadCount\":0") }
        // Mistake: an empty reply is not sent.
        screen.click("composer-send")
        screen.type("composer-input", "Thanks, ship it")
        screen.click("composer-send")
        screen.waitFor("the reply at the relay") { http("GET", "/api/inbox/threads/claude-1/messages", token = token).second.contains("Thanks, ship it") }
        assertEquals(1, Regex("Thanks, ship it").findAll(http("GET", "/api/messages?paneId=%251", token = token).second).count())
    }

    @Test
    fun createACrew() {
        signInAndPair()
        screen.click("tab-projects")
        screen.click("projects-new-crew-btn")
        screen.clickText("New manager team")
        // Mistake: a team needs a project name before it can spawn.
        assertFalse(screen.isEnabled("create-crew-spawn-btn"))
        screen.type("Project", "docs site")
        screen.click("create-crew-spawn-btn")
        val token = token()
        screen.waitFor("the crew at the relay") { http("GET", "/api/sessions", token = token).second.contains("\"role\":\"manager\"") }
        screen.waitForTag("crew-card-docs-site")
        // A rename shows on the crew's card.
        screen.click("crew-card-more")
        screen.click("crew-card-menu-rename")
        screen.type("rename-field", " web")
        screen.clickText("Save docs-site")
        screen.waitForText("docs-site web")
    }

    @Test
    fun settingsSyncAppearanceSendFeedbackExportClearAndSignOut() {
        signInAndPair()
        val token = token()
        assertEquals(200, http("POST", "/api/send", """{"paneId":"%1","text":"run the tests"}""", token).first)
        screen.click("tab-settings")
        screen.clickText("Light")
        screen.waitFor("the appearance at the relay") { http("GET", "/api/account/appearance", token = token).second.contains("light") }
        screen.clickText("Feedback")
        // Mistake: empty feedback cannot be sent.
        assertFalse(screen.isTextEnabled("Submit"))
        screen.type("Describe what happened or what you would like…", "The pair code was quick")
        screen.clickText("Submit")
        screen.waitForText("Feedback sent")
        // Dismissing the thanks leaves the feedback screen.
        screen.clickText("Dismiss feedback confirmation")
        screen.clickText("Advanced")
        screen.click("adv-export")
        screen.waitForText("Export copied to clipboard")
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clipboard, clipboard.contains("[%1] USER: run the tests"))
        screen.click("adv-clear-history")
        screen.clickText("Clear")
        screen.run(500)
        assertNotNull(runBlocking { MessageStore.create(context).clearedWatermarkMs() })
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        screen.click("settings-sign-out")
        screen.clickText("Sign out")
        screen.waitForTag("login-submit")
    }

    @Test
    fun signInWithGoogleAfterADismissedChooser() {
        // Dismissed: no account is picked, and the sign-in screen stays with no error.
        screen.click("login-google-signin")
        screen.run(1000)
        assertTrue(screen.isEnabled("login-google-signin"))
        assertFalse(screen.hasText("Sign-in failed"))
        System.setProperty("termio.google.account", "grace@example.com")
        screen.click("login-google-signin")
        screen.waitForTag("never-paired-screen")
    }

    @Test
    fun aPushTokenReachesTheRelayAndATappedPushOpensItsPane() {
        signInAndPair()
        FcmHost.newToken("fcm-token-1")
        screen.waitFor("the token at the relay") { http("GET", "/admin/device-tokens?login=$email").second.contains("fcm-token-1") }
        val tap = FcmHost.message(mapOf("type" to "task_done", "paneId" to "%2", "title" to "Task done"))
        // The app is closed when its notification is tapped.
        app.close()
        screen.settle()
        app = ActivityScenario.launch(tap)
        screen.waitForTag("terminal-slot")
        assertEquals("%2", context.getSharedPreferences("termio_terminal", Context.MODE_PRIVATE).getString("selectedPaneId", null))
    }

    @Test
    fun useThisPhoneInPlaceOfTheOtherPhone() {
        register()
        // Another phone of the account was approved first: the plan covers it, not this one.
        token(deviceId = "ada-tablet")
        signIn(password)
        screen.clickText("Use this phone")
        screen.clickText("Use Ada's tablet")
        screen.waitForTag("never-paired-screen")
        assertTrue(http("GET", "/api/devices", token = token()).second.contains("\"status\":\"revoked\""))
    }

    @Test
    fun aFileTheAgentSendsShowsInItsPaneAndOpensInTheLightbox() {
        signInAndPair()
        val c = URL("${relay.url}/admin/file?paneId=%251&name=screenshot.png").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "image/png")
        c.outputStream.use { it.write(ByteArray(64) { i -> i.toByte() }) }
        assertEquals(200, c.responseCode)
        // The app downloads the file as it comes; its card in the pane then opens the lightbox.
        screen.waitFor("the file downloaded") { context.filesDir.resolve("inbox-files/files").walk().any { it.name == "screenshot.png" } }
        screen.click("pane-card-%1")
        screen.clickText("screenshot.png")
        screen.waitForTag("lightbox-pager")
    }

    @Test
    fun anApprovalPromptInAPaneIsAnsweredWithAnOption() {
        signInAndPair()
        screen.click("pane-card-%1")
        screen.waitForTag("terminal-slot")
        val prompt = """{"question":"Run the tests?","options":[{"index":1,"label":"Yes","value":"1"},{"index":2,"label":"No, and tell Claude","value":"2"}],"selectionStyle":"numbered"}"""
        assertEquals(200, http("POST", "/admin/approval?paneId=%251", prompt).first)
        screen.waitForTag("approval-inline")
        assertTrue(screen.hasText("Run the tests?"))
        screen.click("approval-option-2")
        val token = token()
        screen.waitFor("the option at the relay") { http("GET", "/api/messages?paneId=%251", token = token).second.contains("\"text\":\"2\"") }
        assertFalse(screen.has("approval-inline"))
        // A pane awaiting a crew signal is answered with a typed reply.
        assertEquals(200, http("POST", "/admin/approval?paneId=%251", """{"question":"The manager waits","selectionStyle":"crew-signal"}""").first)
        screen.click("real-terminal-crew-signal")
        screen.type("approval-reply-field", "go on")
        screen.clickText("Send")
        screen.waitFor("the pane no longer awaiting") { !screen.has("real-terminal-crew-signal") }
    }

    @Test
    fun aTappedInboxPushOpensTheAgentsThread() {
        signInAndPair()
        assertEquals(200, http("POST", "/admin/inbox?paneId=%251", "The build is green").first)
        val tap = FcmHost.message(mapOf("type" to "inbox", "agentSlug" to "claude-1", "title" to "claude"))
        app.close()
        screen.settle()
        app = ActivityScenario.launch(tap)
        // The thread is open, not the list: the relay has it read.
        val token = token()
        screen.waitFor("the thread read") { http("GET", "/api/inbox/threads", token = token).second.contains("\"unreadCount\":0") }
        assertFalse(screen.has("inbox-thread-claude-1"))
    }

    @Test
    fun anAgentAsksAndTheUserAnswersOnItsPane() {
        signInAndPair()
        val questions = """[{"question":"Which checks run?","header":"Checks","multiSelect":true,"options":[{"label":"Unit"},{"label":"Lint"},{"label":"UI"}]}]"""
        val id = Regex("\"askId\":\"([\\w:-]+)\"").find(http("POST", "/admin/agent-ask?paneId=%251", """{"questions":$questions}""").second)!!.groupValues[1]
        screen.click("pane-card-%1")
        screen.waitForText("Which checks run?")
        // Mistake: with nothing picked there is nothing to send.
        assertFalse(screen.isEnabled("ask-user-question-send"))
        screen.click("ask-user-question-option-0")
        screen.click("ask-user-question-option-2")
        screen.click("ask-user-question-send")
        screen.waitFor("the answer at the agent") { http("GET", "/admin/agent-ask?id=$id").second.contains("\"labels\":[\"Unit\",\"UI\"]") }
        screen.waitFor("the question gone") { !screen.has("ask-user-question-sheet") }
        // A question asked while its pane is open shows there too.
        assertEquals(200, http("POST", "/admin/agent-ask?paneId=%251", """{"questions":[{"question":"Ship it?","options":[{"label":"Yes"},{"label":"No"}]}]}""").first)
        screen.waitForText("Ship it?")
    }

    // A tall screen, so that the grid lays out the group's add card below its panes.
    @Test @Config(qualifiers = "h1600dp")
    fun addAgentsToAnAgentGroup() {
        signInAndPair()
        screen.click("tab-projects")
        screen.click("projects-new-crew-btn")
        // The menu's "New team" opens the sheet with no manager: an agent group.
        screen.clickText("New team")
        screen.type("Project", "squad")
        screen.click("create-crew-spawn-btn")
        val token = token()
        screen.waitFor("the group at the relay") { http("GET", "/api/panes", token = token).second.contains("%5") }
        screen.click("tab-terminal")
        screen.click("panes-header-edit")
        screen.click("section-add-agents")
        screen.waitFor("two more agents in the group") { http("GET", "/api/panes", token = token).second.contains("%7") }
    }

    @Test
    fun aTaskDoneNotificationOpensItsPane() {
        signInAndPair()
        assertEquals(200, http("POST", "/admin/notification?kind=task_done&paneId=%252&title=Tests%20pass", "All 12 checks are green").first)
        screen.click("tab-inbox")
        screen.clickText("Notifications")
        screen.clickText("Tests pass")
        screen.waitForTag("terminal-slot")
        assertEquals("%2", context.getSharedPreferences("termio_terminal", Context.MODE_PRIVATE).getString("selectedPaneId", null))
        screen.waitFor("the notification read") { http("GET", "/api/notifications", token = token()).second.contains("\"read\":true") }
    }

    @Test
    fun removeAWorkerFromACrew() {
        signInAndPair()
        val token = token()
        assertEquals(200, http("POST", "/api/crew/create", """{"project":"docs","size":2}""", token).first)
        screen.click("tab-projects")
        // A worker's approval prompt shows in the list's banner.
        assertEquals(200, http("POST", "/admin/approval?paneId=%256", """{"question":"Run the tests?","options":[{"index":1,"label":"Yes","value":"1"}]}""").first)
        screen.waitForText("1 decision needs you")
        screen.click("crew-card-docs")
        screen.click("crew-remove-%5")
        screen.clickText("Remove")
        screen.waitFor("the worker's pane closed") { !http("GET", "/api/panes", token = token).second.contains("\"%5\"") }
        screen.waitFor("the row gone") { !screen.has("crew-member-%5") }
        assertTrue(screen.has("crew-member-%6"))
    }

    // A tall screen, so that the list of panes to pick from shows them all.
    @Test @Config(qualifiers = "h1600dp")
    fun bindPanesThatRunAsACrew() {
        signInAndPair()
        screen.click("tab-projects")
        screen.click("projects-new-crew-btn")
        screen.clickText("New team")
        screen.clickText("Use existing panes")
        screen.type("Project", "docs")
        screen.click("create-crew-select-panes-button")
        screen.click("select-pane-%1-manager")
        screen.click("select-pane-%2-coworker")
        screen.click("select-crew-bind-btn")
        // The team's page lists the bound worker with its manager.
        screen.waitForTag("crew-member-%2")
    }

    @Test
    @Config(qualifiers = "w393dp-h852dp")
    fun advancedSettingsScrollApplyAndSyncTheirControlsAndWipeLocalData() {
        signInAndPair()
        val token = token()
        screen.click("tab-settings")
        screen.clickText("Advanced")
        // The rows below the wallpaper are on a page that scrolls, not squeezed to nothing.
        assertTrue(screen.height("adv-export") > 0)
        screen.clickInRow("Show control keys")
        screen.slide("adv_terminal_font_size", 12f)
        screen.waitFor("the font size at the relay") { http("GET", "/api/account/prefs", token = token).second.contains("\"terminalFontSize\":12") }
        // A pane's chat store keeps three entries per message of history.
        screen.slide("message_history_limit", 1f)
        val store = AppContainer(context, false).conversationStoreFor("%9", null)
        repeat(4) { store.appendOrUpdate(ConversationEntry.User(UserEntry("u$it", "%9", "message $it", createdAtMs = it.toLong()))) }
        assertEquals(3, store.entriesFlow.value.size)
        // After the wipe the app loads the account again; the control keys stay hidden.
        screen.clickText("Wipe local data")
        // The wiped app syncs as after signing in: the appearance still reaches the relay.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        screen.clickText("Light")
        screen.waitFor("the appearance at the relay") { http("GET", "/api/account/appearance", token = token).second.contains("light") }
        screen.click("tab-terminal")
        screen.click("pane-card-%1")
        screen.waitForTag("composer-input")
        assertFalse(screen.has("terminalNavAccessoryBar"))
    }

    @Test
    fun thePaywallOpensThePlansTable() {
        signInAndPair()
        screen.click("tab-settings")
        screen.clickText("Upgrade for more sessions")
        screen.click("paywall-plan-summary")
        screen.waitForTag("plans-page")
        screen.waitForText("Agent teams")
    }

    @Test
    fun signInByEmailedCodeAfterAWrongOneAndSetANewPassword() {
        // An account with a password signs in by Google, then by an emailed code, and replaces its password.
        register()
        System.setProperty("termio.google.account", email)
        screen.click("login-google-signin")
        screen.click("never-paired-signout")
        screen.click("login-forgot-password")
        screen.type("forgot-email", email)
        screen.click("email-code-request")
        val code = mailedCode()
        // Mistake: a wrong code is refused with the app's own words.
        screen.type("forgot-code", code.dropLast(1) + (code.last().digitToInt() + 1) % 10)
        screen.click("forgot-confirm")
        screen.waitForText("That code is invalid or expired — request a new one.")
        screen.clear("forgot-code")
        screen.type("forgot-code", code)
        screen.type("New password", "battery-staple")
        screen.type("Confirm password", "battery-staple")
        screen.click("forgot-confirm")
        screen.waitForTag("never-paired-screen")
        val login = """{"username":"$email","password":"battery-staple"}"""
        screen.waitFor("the new password at the relay") { http("POST", "/api/auth/login", login).first == 200 }
    }

    @Test
    fun aNewAccountIsLedFromInstallingToThePairingCodeAndOnToContinue() {
        // A first start: the setup checklist has not been seen.
        app.close()
        screen.settle()
        context.getSharedPreferences("termio_terminal", Context.MODE_PRIVATE)
            .edit().putBoolean("claudeBridge.onboardingComplete", false).commit()
        app = ActivityScenario.launch(MainActivity::class.java)
        register()
        signIn(password)
        screen.waitForTag("setup-step-current-phone-mac_seen")
        screen.clickText("Install Termio on your Mac")
        val code = screen.text("pairmac-token").replace(" ", "")
        assertEquals(200, http("POST", "/admin/claim?code=$code").first)
        // The checklist sees the paired Mac when the user comes back to the app.
        app.moveToState(Lifecycle.State.CREATED)
        screen.run(1500)
        app.moveToState(Lifecycle.State.RESUMED)
        screen.click("setup-checklist-back")
        screen.click("setup-checklist-finish")
        screen.waitForTag("pane-card-%1")
    }

    /** The paired stand-in Mac's daemon id, as the relay lists it. */
    private fun daemonId(token: String) = Regex("\"id\":(\\d+)").find(http("GET", "/api/daemons", token = token).second)!!.groupValues[1]

    private fun openLocalServers(daemonId: String) {
        screen.click("tab-settings")
        screen.clickText("My Macs")
        screen.click("mymacs-local-servers-$daemonId")
    }

    @Test
    fun localServersOfferShareForListeningPortsAndPinForDiscoveredOnes() {
        signInAndPair()
        val token = token()
        val id = daemonId(token)
        assertEquals(200, http("POST", "/api/daemons/$id/pin-port", """{"port":9000,"label":"api"}""", token).first)
        assertEquals(200, http("POST", "/admin/listen?daemonId=$id&port=5173&process=vite").first)
        openLocalServers(id)
        // Mistake guarded: a pinned port the Mac does not listen on offers no share.
        screen.waitForTag("local-server-port-9000")
        assertFalse(screen.has("local-server-share-9000"))
        screen.click("local-server-discovered-menu-5173")
        screen.clickText("Pin")
        val pinned = Regex("\"port\":5173[^}]*\"origin\":\"pinned\"")
        screen.waitFor("the port pinned at the relay") { pinned.containsMatchIn(http("GET", "/api/daemons/$id/ports", token = token).second) }
        screen.click("local-server-share-5173")
        screen.waitFor("the tunnel at the relay") { http("GET", "/api/tunnels", token = token).second.contains("\"slug\":\"$id-5173-") }
    }

    @Test
    fun aMacThatRequiresAGrantShowsItsLocalServersOnceGranted() {
        signInAndPair()
        val id = daemonId(token())
        assertEquals(200, http("POST", "/admin/require-grant?daemonId=$id").first)
        assertEquals(200, http("POST", "/admin/listen?daemonId=$id&port=5173&process=vite").first)
        openLocalServers(id)
        screen.clickText("Request access")
        screen.waitForText("Request pending")
        assertEquals(200, http("POST", "/admin/grant?daemonId=$id").first)
        screen.waitFor("the grant card gone") { !screen.hasText("Access needed") }
        screen.clickText("Retry")
        screen.waitForTag("local-server-share-5173")
    }

    @Test
    fun aPublishedBuildShowsTheUpdateRow() {
        signInAndPair()
        assertEquals(200, http("POST", "/admin/release?build=230").first)
        screen.click("tab-settings")
        screen.waitForText("Update available (build 230)")
    }

    @Test
    fun aProjectsOwnRoutingConfigIsToldFromTheInheritedOne() {
        signInAndPair()
        screen.click("tab-settings")
        screen.clickText("Routing")
        // A project of the paired Mac's panes follows the global rules until it has its own.
        screen.click("routing-customize-button")
        screen.click("routing-save-button")
        screen.waitForTag("routing-edit-button")
        // Reset to global: the project follows the global rules again.
        screen.click("routing-team-reset-button")
        screen.clickText("Reset to global ")
        screen.waitFor("the project inheriting again") { !screen.hasText("This project overrides the global rules") }
    }

    @Test
    fun theLiveTerminalAttachesToTheOpenPane() {
        signInAndPair()
        screen.click("pane-card-%1")
        val token = token()
        // Attached, the Mac's pane takes the size of the phone's terminal.
        screen.waitFor("the terminal attached") { !http("GET", "/api/pane/snapshot?paneId=%251", token = token).second.contains("\"cols\":80") }
    }

    @Test
    fun aNewPhoneWaitsUntilTheAccountsTabletApprovesIt() {
        register()
        token(deviceId = "ada-tablet")
        http("POST", "/admin/hold-devices?login=$email")
        signIn(password)
        screen.waitForTag("device-approval-spinner")
        assertEquals(200, http("POST", "/admin/approve-device?login=$email").first)
        // The app asks the relay every 8 s and goes on once approved.
        screen.waitFor("the gate gone") { !screen.has("device-approval-waiting-screen") }
    }

    @Test
    fun aPhoneNoDeviceCanApproveRecoversWithAMailedCode() {
        register()
        http("POST", "/admin/hold-devices?login=$email")
        signIn(password)
        screen.click("device-recovery-start")
        screen.type("device-recovery-code", mailedCode())
        screen.click("device-recovery-confirm")
        screen.click("device-recovery-complete")
        screen.waitForTag("never-paired-screen")
    }

    /** The code in the last mail the relay would have sent to the account. */
    private fun mailedCode(): String {
        screen.waitFor("a mail") { http("GET", "/admin/mail?login=$email").second.contains("code") }
        return Regex("\"code\":\"(\\d+)\"").findAll(http("GET", "/admin/mail?login=$email").second).last().groupValues[1]
    }

    @Test
    fun aPlayPurchaseIsAnsweredUnpaidAndRestoreFindsNothingOwned() {
        http("POST", "/admin/feature-flag?name=android_play_billing")
        AppHost.playStore.publish(PlayBillingStandIn.Product("com.selderel.termio.pro.monthly", "Termio Pro", 4_990_000, "USD", "P1M"))
        signInAndPair()
        screen.click("tab-settings")
        screen.clickText("Upgrade for more sessions")
        screen.waitForText("$4.99")
        screen.click("paywall-plan-pro-monthly")
        screen.waitForText("No payment was made.")
        // Restore clears the last error and finds no purchase to verify: no "activating" notice.
        screen.click("paywall-restore")
        screen.waitFor("the restore") { !screen.hasText("No payment was made.") }
        assertFalse(screen.hasText(context.getString(R.string.billing_pending)))
    }

    @Test
    fun theTrialsLastDayShowsANoticeThatLeadsToThePlans() {
        register()
        http("POST", "/admin/trial?login=$email&startedDaysAgo=6")
        signIn(password)
        pairByCode()
        screen.waitForText("Last day of your Pro trial")
        screen.clickText("See plans")
        screen.waitForTag("paywall-title")
    }

    @Test
    fun aLapsedPlanMeetsTheRenewGate() {
        register()
        http("POST", "/admin/trial?login=$email&startedDaysAgo=30")
        http("POST", "/admin/plan?login=$email&tier=pro&endsInDays=-1")
        signIn(password)
        screen.waitForTag("never-paired-screen")
        assertEquals(200, http("POST", "/admin/claim?code=${screen.text("pairmac-token").replace(" ", "")}").first)
        screen.click("pair-success-continue")
        screen.click("renew-gate-renew")
        screen.waitForTag("paywall-title")
    }

    @Test
    fun theTerminalTabLoadsTheMacListForANewAgentGroup() {
        signInAndPair()
        // My Macs is never opened: the new-agent sheet still names the Mac it creates on.
        screen.click("create-agent-picker")
        screen.waitForText("On Stand-in Mac")
    }

    @Test
    fun theLatencySwitchShowsTheBadgeBesideTheMacsName() {
        signInAndPair()
        // Off by default: no badge.
        assertFalse(screen.has("latency-badge"))
        screen.click("tab-settings")
        screen.click("settings-latency-status-row")
        screen.click("tab-terminal")
        screen.waitForTag("latency-badge")
        // While it shows, the badge pings the relay: it shows a value, not "—".
        screen.waitFor("a latency value") { screen.text("latency-badge").any(Char::isDigit) }
    }
}
