/*
 * Bundles the pane, daemon, session, latency, file inbox and project order stores, PaneActions,
 * CrewActions, a RelayClient, a Modifier and many flags, numbers, strings and callbacks into one
 * object that can be called as a (Composer?, Int) -> Any? function. Each call forwards all of
 * them, in declaration order, to terminalTabContent60 together with the composer and changed
 * values it receives. It then returns whatever that function returns.
 */
package com.selderel.termio.ui.panes

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.selderel.termio.network.RelayClient
import com.selderel.termio.store.CrewActions
import com.selderel.termio.store.DaemonStore
import com.selderel.termio.store.FileInboxStore
import com.selderel.termio.store.HiddenPaneStore
import com.selderel.termio.store.LatencyStore
import com.selderel.termio.store.MessageDraftStore
import com.selderel.termio.store.PaneActions
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.store.PaneMRUStore
import com.selderel.termio.store.PaneNameStore
import com.selderel.termio.store.PaneOrderStore
import com.selderel.termio.store.PaneStatusStore
import com.selderel.termio.store.PaneStore
import com.selderel.termio.store.ProjectOrderStore
import com.selderel.termio.store.SessionsStore

/**
 * Every constructor parameter is a public val kept for the life of the instance, so one instance
 * can be invoked many times with the same references. Those objects are held by reference, not
 * copied, so state inside the stores and the contents of the bytes array can differ between calls
 * even though the references themselves cannot.
 */
public class TerminalTabLambda60(
    public val paneStore: PaneStore,
    public val paneStatusStore: PaneStatusStore,
    public val hiddenPaneStore: HiddenPaneStore,
    public val paneNameStore: PaneNameStore,
    public val paneMruStore: PaneMRUStore,
    public val paneOrderStore: PaneOrderStore,
    public val daemonStore: DaemonStore,
    public val paneAwaitingStore: PaneAwaitingStore,
    public val paneActions: PaneActions,
    public val onAction9: (Any?, Any?) -> Unit,
    public val onAction10: (Any?) -> Unit,
    public val onAction11: (Any?, Any?, Any?) -> Unit,
    public val draftStore: MessageDraftStore,
    public val flag13: Boolean,
    public val onAction14: (Any?) -> Unit,
    public val text15: String,
    public val flag16: Boolean,
    public val flag17: Boolean,
    public val flag18: Boolean,
    public val flag19: Boolean,
    public val flag20: Boolean,
    public val flag21: Boolean,
    public val onAction22: () -> Unit,
    public val flag23: Boolean,
    public val flag24: Boolean,
    public val flag25: Boolean,
    public val bytes: ByteArray,
    public val text27: String,
    public val value28: Float,
    public val flag29: Boolean,
    public val count30: Int,
    public val count31: Int,
    public val value32: Float,
    public val text33: String,
    public val value34: Float,
    public val value35: Float,
    public val latencyStore: LatencyStore,
    public val fileInboxStore: FileInboxStore,
    public val sessionsStore: SessionsStore,
    public val projectOrderStore: ProjectOrderStore,
    public val crewActions: CrewActions,
    public val text41: String,
    public val onAction42: (Any?, Any?, Any?) -> Unit,
    public val onAction43: (Any?) -> Unit,
    public val onAction44: () -> Unit,
    public val onAction45: () -> Unit,
    public val onAction46: () -> Unit,
    public val relayClient: RelayClient,
    public val flag48: Boolean,
    public val modifier: Modifier,
    public val count50: Int,
    public val count51: Int,
    public val count52: Int,
    public val count53: Int,
    public val count54: Int,
    public val count55: Int,
    public val count56: Int,
) : (Composer?, Int) -> Any? {
    // Only composer and changed vary from call to call. They are appended after the stored values,
    // so they always land in terminalTabContent60's last two parameters, and composer is passed on
    // without a null check.
    public override operator fun invoke(composer: Composer?, changed: Int): Any? {
        // The call is positional, and many neighbouring parameters share a type, such as flag16
        // through flag21, count50 through count56 or onAction44 through onAction46. Adding,
        // removing or reordering a property therefore means changing this list and
        // terminalTabContent60's signature together. A mismatch between slots of the same type
        // still compiles and silently feeds values into the wrong parameter.
        return terminalTabContent60(paneStore,
            paneStatusStore,
            hiddenPaneStore,
            paneNameStore,
            paneMruStore,
            paneOrderStore,
            daemonStore,
            paneAwaitingStore,
            paneActions,
            onAction9,
            onAction10,
            onAction11,
            draftStore,
            flag13,
            onAction14,
            text15,
            flag16,
            flag17,
            flag18,
            flag19,
            flag20,
            flag21,
            onAction22,
            flag23,
            flag24,
            flag25,
            bytes,
            text27,
            value28,
            flag29,
            count30,
            count31,
            value32,
            text33,
            value34,
            value35,
            latencyStore,
            fileInboxStore,
            sessionsStore,
            projectOrderStore,
            crewActions,
            text41,
            onAction42,
            onAction43,
            onAction44,
            onAction45,
            onAction46,
            relayClient,
            flag48,
            modifier,
            count50,
            count51,
            count52,
            count53,
            count54,
            count55,
            count56,
            composer,
            changed)
    }
}
