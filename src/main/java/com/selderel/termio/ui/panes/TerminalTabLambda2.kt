/*
 * Packages a CrewAgentKind, a MessageDraftStore, a PendingFileAttachment, several flags, counts
 * and callbacks into an object that can be called as a (Composer?, Int) -> Any? function. Each
 * call passes the stored values, plus the composer and changed arguments, on to
 * terminalTabContent2 and returns its result.
 */
package com.selderel.termio.ui.panes

import androidx.compose.runtime.Composer
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.store.MessageDraftStore
import com.selderel.termio.store.PendingFileAttachment

/**
 * The constructor only stores its arguments as read-only properties and runs nothing itself, so
 * every later invoke forwards the same references given here.
 */
public class TerminalTabLambda2(
    public val text: String,
    public val kind: CrewAgentKind,
    public val draftStore: MessageDraftStore,
    public val flag2: Boolean,
    public val flag3: Boolean,
    public val items: List<*>,
    public val onAction5: (Any?) -> Unit,
    public val onAction6: (Any?) -> Unit,
    public val attachment: PendingFileAttachment,
    public val onAction8: (Any?) -> Unit,
    public val onAction9: () -> Unit,
    public val onAction10: () -> Unit,
    public val onAction11: (Any?, Any?) -> Unit,
    public val onAction12: (Any?, Any?) -> Unit,
    public val onAction13: () -> Unit,
    public val onAction14: (Any?) -> Unit,
    public val flag15: Boolean,
    public val flag16: Boolean,
    public val onAction17: () -> Unit,
    public val count18: Int,
    public val count19: Int,
) : (Composer?, Int) -> Any? {
    public override operator fun invoke(composer: Composer?, changed: Int): Any? {
        // Arguments are positional, so this order must match terminalTabContent2's parameters;
        // swapping two of one type, such as flag2 and flag3, would still compile.
        return terminalTabContent2(text,
            kind,
            draftStore,
            flag2,
            flag3,
            items,
            onAction5,
            onAction6,
            attachment,
            onAction8,
            onAction9,
            onAction10,
            onAction11,
            onAction12,
            onAction13,
            onAction14,
            flag15,
            flag16,
            onAction17,
            count18,
            count19,
            composer,
            changed)
    }
}
