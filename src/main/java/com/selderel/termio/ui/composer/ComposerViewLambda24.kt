/*
 * Holds every argument of one composer view call so the call can be replayed on recomposition. The
 * captured values include the text and attachments, the send, stop, key, picker and selection
 * callbacks, the agent kind and its change handler, the display flags, the modifier, and the
 * change and defaults bitmasks. Each time it is invoked, it passes all of these, in their declared
 * order, together with the new composer and flags, to composerViewBody24.
 */
package com.selderel.termio.ui.composer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.store.PendingFileAttachment

// Recomposition callback: re-runs the composer view body with the captured arguments and flags
class ComposerViewLambda24(val text: String, val onTextChange: (String) -> Unit, val attachments: List<ByteArray>, val onRemoveAttachment: (Int) -> Unit, val onAttachmentPicked: (List<ByteArray>) -> Unit, val isSendAvailable: Boolean, val isBusy: Boolean, val onSend: (String, List<ByteArray>) -> Unit, val pendingFile: PendingFileAttachment?, val onSendKey: (List<String>) -> Unit, val onStop: () -> Unit, val onOpenPicker: () -> Unit, val onSelectionChange: (Int, Int) -> Unit, val showSuggestions: Boolean, val onDismiss: () -> Unit, val agentKind: CrewAgentKind, val onAgentChange: (CrewAgentKind) -> Unit, val onClear: () -> Unit, val isEnabled: Boolean, val isExpanded: Boolean, val onExpand: () -> Unit, val showHint: Boolean, val modifier: Modifier, val changed: Int, val changed1: Int, val changed2: Int, val defaults: Int) : Function2<Composer, Int, Unit> {
    /**
     * The changed, changed1, changed2 and defaults values stay as captured from the original call.
     * Only composer and flags come from whoever invokes this.
     */
    override fun invoke(composer: Composer, flags: Int) {
        composerViewBody24(text, onTextChange, attachments, onRemoveAttachment, onAttachmentPicked, isSendAvailable, isBusy, onSend, pendingFile, onSendKey, onStop, onOpenPicker, onSelectionChange, showSuggestions, onDismiss, agentKind, onAgentChange, onClear, isEnabled, isExpanded, onExpand, showHint, modifier, changed, changed1, changed2, defaults, composer, flags)
    }
}
