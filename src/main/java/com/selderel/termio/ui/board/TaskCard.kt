/*
 * Renders the board's task cards. TaskCard picks ParentCard when the task has children and
 * SingleTaskCard otherwise. It binds the node's task id into the callbacks, so the inner cards
 * only see no-argument or message/image lambdas. SingleTaskCard switches its body on the task
 * status. In WORKER_DONE, a local editing flag swaps the verify/reopen buttons for ReopenEditor,
 * whose confirm trims the note and reports it. ParentCard colours a done/total pill by the
 * effective status and offers verify-all when that status is WORKER_DONE. The private helpers draw
 * status lines, result and note blocks, and toned buttons shared by both cards.
 */
package com.selderel.termio.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.TaskItem
import com.selderel.termio.model.TaskStatus
import com.selderel.termio.store.TaskNode
import com.selderel.termio.ui.crews.CrewChip
import com.selderel.termio.ui.designsystem.KeyboardAwareFocusBlock
import com.selderel.termio.ui.designsystem.LocalHazeState
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioButtonSize
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioIcon
import com.selderel.termio.ui.designsystem.TermioInsetRule
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.designsystem.isGlassChromeActive
import com.selderel.termio.ui.testTagId
import dev.chrisbanes.haze.HazeState

/**
 * 任务卡 —— 平级用 [SingleTaskCard]，parent+children 用 [ParentCard]。
 */
@Composable
fun TaskCard(
    node: TaskNode,
    /** 是否可验收/打回（仅影响无子任务的单卡）。 */
    interactive: Boolean = false,
    /** 父卡上 >0 且未待验时显示子任务计数徽章。 */
    childCount: Int = 0,
    /** true 时以 2.dp accent 描边强调。 */
    highlighted: Boolean = false,
    /** 请求验收任务。 */
    onVerify: ((String) -> Unit)? = null,
    /**
     * 请求打回修 —— 参数为任务 id、打回意见（空白时为 null）与图片列表。
     * 若调用方未给，单卡渲染为只读（仅显示状态）。
     */
    onSubmit: ((String, String?, List<ByteArray>) -> Unit)? = null,
    /** 点击卡片（父卡为头部区）触发。 */
    onOpen: ((TaskItem) -> Unit)? = null,
) {
    // The branch tests hasChildren on the task itself, not whether node.children is empty. A task
    // flagged as having children but with an empty children list still goes to ParentCard, whose
    // rollup falls back to 0/0 unless item.rollup is set.
    if (node.task.hasChildren) {
        // interactive is not passed on here. The parent's verify-all button depends only on
        // onVerify being non-null and the effective status being WORKER_DONE. onVerify is
        // forwarded unchanged, so ParentCard calls it with the parent id.
        ParentCard(
            item = node.task,
            list = node.children,
            childCount = childCount,
            highlighted = highlighted,
            onVerifyAll = onVerify,
            onSubmit = onSubmit,
            onOpen = onOpen,
        )
    } else {
        // 无子任务的节点用 SingleTaskCard：卡内自渲染状态动作
        // （WORKER_DONE 验收/打回、NEEDS_FIX 打回意见等）。
        SingleTaskCard(
            task = node.task,
            showTeam = true,
            highlighted = highlighted,
            onVerify = if (interactive && onVerify != null) { { onVerify(node.task.id) } } else null,
            onReopen = if (interactive && onSubmit != null) { msg, imgs -> onSubmit(node.task.id, msg, imgs) } else null,
            onClick = onOpen?.let { cb -> { cb(node.task) } },
        )
    }
}

/* ---------- 单卡：平级任务 + 子项共用 ---------- */

/**
 * 单卡主体。玻璃效果开启时画在 glass surface 上，否则纯色底；WORKER_DONE 叠加
 * accentSoft 淡色，verified 降亮度。颜色只编码语义：金=动手/就绪(accent) ·
 * 绿=入账(statusOk) · 红=打回/卡住(statusErr) · muted=排队/无操作。
 *
 * 验收动作：传 [onVerify] + [onReopen] 时，WORKER_DONE 状态铺「验收/打回修」
 * 两枚按钮；不传则只读。
 */
@Composable
fun SingleTaskCard(
    task: TaskItem,
    showTeam: Boolean = false,
    highlighted: Boolean = false,
    onVerify: (() -> Unit)? = null,
    onReopen: ((msg: String?, images: List<ByteArray>) -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // Theme tokens are read once into locals, so the status branches below and ReopenEditor's
    // colour parameters all use the same values for this composition.
    val fg = TermioTokens.fgPrimary
    val fgSoft = TermioTokens.fgSecondary
    val fgDim = TermioTokens.fgMuted
    val bgCard = TermioTokens.bgElevated
    val bgSunken = TermioTokens.bgSunken
    val borderSoft = TermioTokens.borderSoft
    val accent = TermioTokens.accent
    val accentSoft = TermioTokens.accentSoft
    val ok = TermioTokens.statusOk
    val error = TermioTokens.statusErr
    // status drives the WORKER_DONE tint and the VERIFIED alpha in the modifier chain, as well as
    // the body branch further down.
    val status = task.statusEnum
    // 读取 haze 状态（当前未直接使用）。
    val hazeState: HazeState? = LocalHazeState.current
    // verified 降亮度。
    val cardAlpha = if (status == TaskStatus.VERIFIED) 0.82f else 1f

    // Keyed on task.id, so if this call site is recomposed with a different task, the editor
    // starts closed and any draft is dropped instead of carrying over. The state lives only in
    // composition and is reset by both confirm and cancel.
    var reopenEditing by remember(task.id) { mutableStateOf(false) }
    // The draft note is kept exactly as typed, including surrounding whitespace; trimming happens
    // only when the user confirms.
    var reopenNote by remember(task.id) { mutableStateOf("") }

    // 外层圆角 clip 让任务卡圆润。
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .alpha(cardAlpha)
            .clip(RoundedCornerShape(TermioRadius.md))
            .then(if (isGlassChromeActive()) Modifier.glassSurface(bgCard) else Modifier.background(bgCard))
            .let { if (status == TaskStatus.WORKER_DONE) it.background(accentSoft.copy(alpha = 0.35f)) else it }
            // 选中态描边：2.dp accent。
            .border(
                width = if (highlighted) 2.dp else 1.dp,
                color = if (highlighted) accent else borderSoft,
                shape = RoundedCornerShape(TermioRadius.md),
            )
            // 有回调时整卡可点（无回调时为静态不可点）。
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(TermioSpacing.md)
            .testTagId("task-card-${task.id}"),
    ) {
        /* 头部：title + 团队胶囊（showTeam=false 或无团队时隐藏） */
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the title all remaining width, so a long title wraps across lines
            // while the crew chip keeps its own size at the row end.
            Text(
                text = task.title,
                style = TermioType.body.copy(color = fg),
                modifier = Modifier.weight(1f),
            )
            // The chip is skipped when showTeam is false or the team name is empty or whitespace
            // only; TaskCard always passes showTeam = true.
            if (showTeam && task.agentTeam.isNotBlank()) {
                Spacer(Modifier.width(TermioSpacing.sm))
                CrewChip(label = task.agentTeam, color = accent)
            }
        }

        // This gap is always present, so every status branch starts the same distance below the
        // header row.
        Spacer(Modifier.height(TermioSpacing.sm))

        /* 状态行 / 动作 —— 按状态切换渲染 */
        when (status) {
            // A NEW task offers no actions. Only high-priority tasks add the accent flag and label
            // after the queued caption, on the same row.
            TaskStatus.NEW -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.Schedule,
                        contentDescription = null,
                        tint = fgDim,
                        modifier = Modifier.size(TermioIcon.sm),
                    )
                    Spacer(Modifier.width(TermioSpacing.xs))
                    Text(
                        text = stringResource(R.string.task_queued_manager_routes),
                        style = TermioType.caption.copy(color = fgDim),
                    )
                    if (task.isHighPriority) {
                        Spacer(Modifier.width(TermioSpacing.sm))
                        Icon(
                            Icons.Filled.Flag,
                            contentDescription = null,
                            tint = accent,
                            modifier = Modifier.size(TermioIcon.sm),
                        )
                        Spacer(Modifier.width(TermioSpacing.xs))
                        Text(
                            text = stringResource(R.string.priority_high),
                            style = TermioType.caption.copy(color = accent, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
            // An in-progress task shows an accent sync line, followed by its current result text
            // when that text is non-blank.
            TaskStatus.IN_PROGRESS -> {
                MetaLine(vector = Icons.Filled.Sync, color = accent, text = stringResource(R.string.task_working))
                // result is nullable; after this check it can be passed to Text as a non-null
                // String below.
                if (!task.result.isNullOrBlank()) {
                    Spacer(Modifier.height(TermioSpacing.xs))
                    Text(text = task.result, style = TermioType.caption.copy(color = fgSoft))
                }
            }
            // A stalled task gets only an error-coloured warning line, with no buttons, even when
            // callbacks are supplied.
            TaskStatus.ORPHANED -> {
                MetaLine(vector = Icons.Filled.Warning, color = error, text = stringResource(R.string.task_stalled))
            }
            // The result block comes before the actions and is left out entirely, spacer included,
            // when the result is null or blank.
            TaskStatus.WORKER_DONE -> {
                if (!task.result.isNullOrBlank()) {
                    ResultBox(text = task.result, color = fgSoft)
                    Spacer(Modifier.height(TermioSpacing.sm))
                }
                // 验收/打回双按钮（两个回调都传时才显示）。
                if (onVerify != null && onReopen != null) {
                    // Tapping reopen does not call onReopen; it only switches this card into the
                    // editor. The two buttons split the row equally through weight(1f).
                    if (!reopenEditing) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Verify calls onVerify at once, with no confirmation step.
                            ActionButton(
                                label = stringResource(R.string.task_verify),
                                vector = Icons.Filled.CheckCircle,
                                modifier = Modifier.weight(1f).testTagId("task-verify-${task.id}"),
                                tone = ActionTone.OK,
                            ) { onVerify() }
                            ActionButton(
                                label = stringResource(R.string.task_reopen),
                                vector = Icons.Filled.BugReport,
                                modifier = Modifier.weight(1f).testTagId("task-reopen-${task.id}"),
                                tone = ActionTone.DANGER,
                            ) { reopenEditing = true }
                        }
                    } else {
                        // On confirm, a note of "  wrong output  " is sent as "wrong output", and
                        // a note of "   " is sent as null. The image list is always empty. Both
                        // state values are then reset, so the buttons return if the card is still
                        // WORKER_DONE on the next composition.
                        ReopenEditor(
                            idTag = task.id,
                            note = reopenNote,
                            onNoteChange = { reopenNote = it },
                            onConfirm = {
                                val msg = reopenNote.trim().takeIf { it.isNotBlank() }
                                onReopen(msg, emptyList())
                                reopenEditing = false
                                reopenNote = ""
                            },
                            onCancel = {
                                reopenEditing = false
                                reopenNote = ""
                            },
                            bgSunken = bgSunken,
                            fgPrimary = fg,
                            fgMuted = fgDim,
                            accent = accent,
                            err = error,
                        )
                    }
                }
            }
            // Shows the returned note in the error colour when present, then the redispatched
            // line; this state offers no actions.
            TaskStatus.NEEDS_FIX -> {
                if (!task.note.isNullOrBlank()) {
                    NoteBox(text = task.note, color = error)
                    Spacer(Modifier.height(TermioSpacing.xs))
                }
                MetaLine(vector = Icons.Filled.Replay, color = fgDim, text = stringResource(R.string.task_redispatched))
            }
            // Shows a green verified line and then the result in the muted colour. Together with
            // the 0.82 card alpha, this keeps finished tasks visually quieter.
            TaskStatus.VERIFIED -> {
                MetaLine(vector = Icons.Filled.CheckCircle, color = ok, text = stringResource(R.string.board_status_verified))
                if (!task.result.isNullOrBlank()) {
                    Spacer(Modifier.height(TermioSpacing.xs))
                    Text(text = task.result, style = TermioType.caption.copy(color = fgDim))
                }
            }
        }
    }
}

/** 按父任务聚合状态给色：worker_done=金 / in_progress=金 / verified=绿 / needs_fix=红 / new=灰 / orphaned=红。 */
@Composable
private fun stripeFor(status: TaskStatus): Color = when (status) {
    // WORKER_DONE and IN_PROGRESS share the accent colour, so the pill colour alone does not tell
    // them apart; only WORKER_DONE enables the tint and verify-all in ParentCard.
    TaskStatus.WORKER_DONE  -> TermioTokens.accent       // 待验=动手/注意力
    TaskStatus.IN_PROGRESS  -> TermioTokens.accent       // 推进中=动手
    TaskStatus.VERIFIED     -> TermioTokens.statusOk
    TaskStatus.NEEDS_FIX    -> TermioTokens.statusErr
    // This when is an expression with no else branch, so any new TaskStatus value must be given a
    // colour here.
    TaskStatus.NEW          -> TermioTokens.fgMuted      // 无操作
    TaskStatus.ORPHANED     -> TermioTokens.statusErr    // 卡住走系统红
}

/* ---------- 父卡 ---------- */

/**
 * 父任务卡：标题/团队头部 + rollup 胶囊（状态色点 + done/total）+ 子任务计数徽章；
 * 聚合状态为 WORKER_DONE 且有 [onVerifyAll] 时铺「验收全部」。头部点击走 [onOpen]。
 */
@Composable
private fun ParentCard(
    item: TaskItem,
    list: List<TaskItem>,
    childCount: Int,
    highlighted: Boolean = false,
    /** 「验收全部」入口（仅聚合状态为 worker_done 时显示，参数 = 父 id）。 */
    onVerifyAll: ((String) -> Unit)?,
    /** 父卡内不使用。 */
    onSubmit: ((String, String?, List<ByteArray>) -> Unit)?,
    /** 点击头部区（标题 + 执行团队）触发；null = 不可点。 */
    onOpen: ((TaskItem) -> Unit)?,
) {
    val fg = TermioTokens.fgPrimary
    val fgDim = TermioTokens.fgMuted
    val bgCard = TermioTokens.bgElevated
    val accent = TermioTokens.accent
    val accentSoft = TermioTokens.accentSoft
    val borderSoft = TermioTokens.borderSoft

    // The aggregated effective status, not the parent's own statusEnum, drives the pill colour,
    // the tint, the badge visibility and verify-all.
    val effective = item.effectiveStatus
    val stripeColor = stripeFor(effective)
    // isDone gates three things at once: the accentSoft tint, hiding the child-count badge, and
    // showing verify-all.
    val isDone = effective == TaskStatus.WORKER_DONE
    // 读取 haze 状态（当前未直接使用）。
    val hazeState: HazeState? = LocalHazeState.current

    // 外层圆角 clip 让父卡圆润。
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TermioRadius.md))
            .then(if (isGlassChromeActive()) Modifier.glassSurface(bgCard) else Modifier.background(bgCard))
            .let { if (isDone) it.background(accentSoft.copy(alpha = 0.35f)) else it }
            .border(
                width = if (highlighted) 2.dp else 1.dp,
                color = if (highlighted) accent else borderSoft,
                shape = RoundedCornerShape(TermioRadius.md),
            )
            .padding(TermioSpacing.md)
            .testTagId("task-card-${item.id}"),
    ) {
        // 头部（标题 + 执行团队）整行可点，触发 [onOpen]。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .let { if (onOpen != null) it.clickable { onOpen(item) } else it },
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = item.title,
                style = TermioType.body.copy(color = fg),
                modifier = Modifier.weight(1f),
            )
            if (item.agentTeam.isNotBlank()) {
                Spacer(Modifier.width(TermioSpacing.sm))
                CrewChip(label = item.agentTeam, color = accent)
            }
        }

        Spacer(Modifier.height(TermioSpacing.sm))

        // 进度视图：rollup 数字（done/total）+ 子任务计数（childCount）双标签。
        val r = item.rollup
        // A rollup carried on the item is preferred. Only when it is null are the children
        // counted, with WORKER_DONE and VERIFIED both counting as done. For example, children NEW,
        // WORKER_DONE and VERIFIED with no rollup give 2.
        val done2 = r?.done ?: list.count { it.statusEnum == TaskStatus.WORKER_DONE || it.statusEnum == TaskStatus.VERIFIED }
        // Without a rollup, total is the number of children passed in: the example above shows
        // 2/3, and an empty list shows 0/0.
        val total = r?.total ?: list.size
        Row(
            modifier = Modifier.fillMaxWidth().testTagId("task-rollup-${item.id}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 数字标签：done/total + 聚合状态色
            Row(
                modifier = Modifier
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                    .background(stripeColor.copy(alpha = 0.16f))
                    .padding(horizontal = TermioSpacing.sm, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 6.dp dot uses the full stripe colour, while the pill behind it uses the same
                // colour at 16% alpha.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(androidx.compose.foundation.shape.CircleShape)
                        .background(stripeColor),
                )
                Spacer(Modifier.width(TermioSpacing.xs))
                Text(
                    text = stringResource(R.string.task_rollup_done, done2, total),
                    style = TermioType.caption.copy(color = stripeColor, fontWeight = FontWeight.Bold),
                )
            }
            // 子任务计数徽章（childCount > 0 且未待验时显示）。
            if (childCount > 0 && !isDone) {
                Spacer(Modifier.width(TermioSpacing.sm))
                // childCount comes from the caller and is not derived from list or total, so this
                // badge and the done/total pill can show different numbers.
                Text(
                    text = pluralStringResource(R.plurals.review_children_count, childCount, childCount),
                    modifier = Modifier
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                        .background(accentSoft)
                        .padding(horizontal = TermioSpacing.sm, vertical = 2.dp),
                    style = TermioType.caption.copy(color = accent, fontWeight = FontWeight.Bold),
                )
            }
            // The trailing weighted spacer takes up the remaining width, keeping both pills packed
            // at the start of the row.
            Spacer(Modifier.weight(1f))
        }

        // Verify-all appears only when the effective status is WORKER_DONE and a callback was
        // given. It reports the parent id, not the ids of the children.
        if (isDone && onVerifyAll != null) {
            // 「验收全部」入口（OK tone，与子卡验收同交互）。
            Spacer(Modifier.height(TermioSpacing.sm))
            // The label is formatted with total, so it shows the rollup total, or the number of
            // children when there is no rollup.
            ActionButton(
                label = stringResource(R.string.task_verify_all, total),
                vector = Icons.Filled.CheckCircle,
                modifier = Modifier.fillMaxWidth().testTagId("task-verify-all-${item.id}"),
                tone = ActionTone.OK,
            ) { onVerifyAll(item.id) }
        }
    }
}

/* ---------- 内部 sub-renderers ---------- */

/**
 * 状态行（图标 + 文案），图标与文字同色。
 */
@Composable
private fun MetaLine(vector: ImageVector, color: Color, text: String) {
    // Used by SingleTaskCard's status branches and by ReopenEditor's prompt line, so a change here
    // restyles all of them.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(vector, contentDescription = null, tint = color, modifier = Modifier.size(TermioIcon.sm))
        Spacer(Modifier.width(TermioSpacing.xs))
        Text(text = text, style = TermioType.caption.copy(color = color))
    }
}

/**
 * done_summary / 结果块 —— 左侧 inset rule + 文本，不另加整框描边。
 */
@Composable
private fun ResultBox(text: String, color: Color) {
    // The vertical padding gives the result block its own spacing, and the text's start padding
    // separates it from the inset rule.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = TermioSpacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        TermioInsetRule()
        Text(
            text = text,
            style = TermioType.caption.copy(color = color),
            modifier = Modifier.padding(start = TermioSpacing.sm),
        )
    }
}

/** 打回意见 —— 同色淡底 + 同色字。 */
@Composable
private fun NoteBox(text: String, color: Color) {
    // The background is the same colour at 8% alpha behind full-strength text, so one colour
    // argument styles the whole note.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TermioRadius.sm))
            .background(color.copy(alpha = 0.08f))
            .padding(TermioSpacing.sm),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text = text, style = TermioType.caption.copy(color = color))
    }
}

/** 任务操作按钮的视觉 tone —— 只决定前景（图标/文字）颜色。 */
private enum class ActionTone { OK, DANGER, NEUTRAL }

/**
 * 任务操作按钮 —— GLASS 小号按钮 + tone 前景色：OK=statusOk、DANGER=statusErr、
 * NEUTRAL=fgSecondary。标签单行，超长尾部省略。
 */
@Composable
private fun ActionButton(
    label: String,
    vector: ImageVector? = null,
    modifier: Modifier = Modifier,
    tone: ActionTone = ActionTone.NEUTRAL,
    onClick: () -> Unit,
) {
    val statusOk = TermioTokens.statusOk
    val statusErr = TermioTokens.statusErr
    val fgSoft = TermioTokens.fgSecondary
    // The tone affects only the icon and label colour; role GLASS and size SM are the same for
    // every tone.
    val fg = when (tone) {
        ActionTone.OK     -> statusOk
        ActionTone.DANGER -> statusErr
        ActionTone.NEUTRAL -> fgSoft
    }
    TermioButton(
        role = TermioButtonRole.GLASS,
        modifier = modifier,
        size = TermioButtonSize.SM,
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TermioSpacing.xs)) {
            // The icon is optional: the cancel button passes none, so it shows text only.
            if (vector != null) {
                Icon(vector, contentDescription = null, tint = fg, modifier = Modifier.size(TermioIcon.sm))
            }
            Text(
                text = label,
                style = TermioType.bodySm.copy(color = fg, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * 打回修确认编辑器 —— 在 [KeyboardAwareFocusBlock] 内渲染提示行、打回意见输入框
 * 与「发回 / 取消」两枚 [ActionButton]。
 *
 * 注意：本编辑器不渲染图片附件入口，确认时图片列表为空。
 */
@Composable
private fun ReopenEditor(
    idTag: String,
    note: String,
    onNoteChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    bgSunken: Color,
    fgPrimary: Color,
    fgMuted: Color,
    accent: Color,
    err: Color,
) {
    // The prompt, the field and the buttons are all placed inside this block's content lambda, not
    // beside it.
    KeyboardAwareFocusBlock {
    MetaLine(vector = Icons.Filled.BugReport, color = err, text = stringResource(R.string.task_reopen_prompt))
    Spacer(Modifier.height(TermioSpacing.sm))
    // The field is controlled: it shows note and reports each edit through onNoteChange. The draft
    // state in SingleTaskCard must be updated for typed text to appear.
    TextField(
        value = note,
        onValueChange = onNoteChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .testTagId("task-reopen-note-${idTag}"),
        textStyle = TermioType.bodySm.copy(color = fgPrimary),
        placeholder = {
            Text(
                text = stringResource(R.string.task_reopen_placeholder),
                style = TermioType.bodySm.copy(color = fgMuted),
            )
        },
        shape = RoundedCornerShape(TermioRadius.sm),
        // 容器色跟随 bgSunken，去掉下划线指示条。
        colors = TextFieldDefaults.colors(
            focusedContainerColor = bgSunken,
            unfocusedContainerColor = bgSunken,
            cursorColor = accent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
    // The same small gap is used above and below the field, matching the spacing of the prompt
    // line.
    Spacer(Modifier.height(TermioSpacing.sm))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Confirm uses the DANGER tone and the replay icon. Cancel below keeps the NEUTRAL default
        // and no icon. Both callbacks belong to SingleTaskCard, which resets the editor state.
        ActionButton(
            label = stringResource(R.string.task_send_back),
            vector = Icons.Filled.Replay,
            modifier = Modifier.weight(1f).testTagId("task-reopen-confirm-${idTag}"),
            tone = ActionTone.DANGER,
            onClick = onConfirm,
        )
        ActionButton(
            label = stringResource(R.string.action_cancel),
            modifier = Modifier.weight(1f),
            onClick = onCancel,
        )
    }
    }  // KeyboardAwareFocusBlock 闭合
}
