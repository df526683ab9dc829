/*
 * Binds send availability and the text, stop, key and send callbacks, so runCommand can be passed
 * on as a one-argument slash-command handler.
 */
package com.selderel.termio.ui.composer

import com.selderel.termio.generated.AgentSlashCommand

internal class RunCommandAction(val isSendAvailable: Boolean, val onTextChange: (String) -> Unit, val onStop: () -> Unit, val onSendKey: (List<String>) -> Unit, val onSend: (String, List<ByteArray>) -> Unit) : Function1<AgentSlashCommand, Unit> {
    override fun invoke(command: AgentSlashCommand) {
        runCommand(isSendAvailable, onTextChange, onStop, onSendKey, onSend, command)
    }
}
