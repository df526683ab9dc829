/*
 * Pins the binary framing between the terminal client and its server: client frames are one opcode
 * byte followed by a body, and server frames are decoded by their first byte into `Frame`
 * variants. Bad bodies degrade to `Error`, default or `Unknown` frames instead of throwing. The
 * same class also checks the ANSI parser's colour spans, slash-command catalog matching, and which
 * user entries reach the failed-messages sheet. Each test builds its own input bytes through the
 * two helpers below and shares no state with the others.
 */
package com.selderel.termio.terminal

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import com.selderel.termio.generated.AgentCommandCatalog
import com.selderel.termio.model.ConversationEntry
import com.selderel.termio.model.CrewAgentKind
import com.selderel.termio.model.FrozenEntry
import com.selderel.termio.model.UserEntry
import com.selderel.termio.model.UserEntryFailureState
import com.selderel.termio.terminal.TerminalProtocol.Frame
import com.selderel.termio.ui.messages.failedUserEntries
import com.selderel.termio.ui.messages.shouldPresentFailedMessagesSheet
import com.selderel.termio.util.AnsiParser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TerminalRulesTest {
    /**
     * Each Int is truncated to its low 8 bits, so 200 is stored as the signed byte -56. The
     * `Unknown(200)` expectation below shows that decode reads the opcode back as unsigned.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * The opcode byte is followed by the UTF-8 bytes of the JSON text, which is the shape every
     * JSON-bodied frame takes.
     */
    private fun frame(op: Int, json: String) = byteArrayOf(op.toByte()) + json.encodeToByteArray()

    @Test
    fun clientFramesCarryTheOpcodeThenTheBody() {
        // A resize body is cols then rows, each as two big-endian bytes: 80 becomes 0,80 and 24
        // becomes 0,24.
        assertArrayEquals(bytes(2, 0, 80, 0, 24), TerminalProtocol.encodeResize(80, 24))
        // 300 = 1·256 + 44 gives 1,44, and 256 gives 1,0, so neither value fits in one byte.
        assertArrayEquals(bytes(2, 1, 44, 0x01, 0x00), TerminalProtocol.encodeResize(300, 256))
        assertArrayEquals(bytes(1, 'l'.code, 's'.code, 13), TerminalProtocol.encodeInput("ls\r".encodeToByteArray()))
        assertArrayEquals(bytes(7), TerminalProtocol.encodeDetach())
        assertArrayEquals(bytes(8), TerminalProtocol.encodePing())
        assertArrayEquals(bytes(12), TerminalProtocol.encodeHistoryMore())
        // A 5000-character report is cut so that the frame is 4097 bytes: one opcode byte plus a
        // 4096-byte body.
        val anomaly = TerminalProtocol.encodeRenderAnomaly("x".repeat(5000))
        assertEquals(4097, anomaly.size)
        assertEquals(20, anomaly[0].toInt())
        // The encoded body holds only `openId`, so no other property of the payload reaches the
        // JSON here.
        val latency = TerminalProtocol.encodeOpenLatency(TerminalProtocol.OpenLatencyPayload(openId = "o1"))
        assertEquals(18, latency[0].toInt())
        assertEquals("""{"openId":"o1"}""", latency.copyOfRange(1, latency.size).decodeToString())
    }

    @Test
    fun serverFramesDecodeByOpcode() {
        // Geometry decoding mirrors the resize layout, so bytes 1,44 and 1,0 give 300 by 256.
        assertEquals(Frame.Geometry(300, 256), TerminalProtocol.decode(bytes(9, 1, 44, 1, 0)))
        // A geometry body shorter than four bytes becomes an `Error` frame instead of an
        // exception.
        assertEquals(Frame.Error(TerminalProtocol.ErrorPayload("malformed GEOMETRY frame")), TerminalProtocol.decode(bytes(9, 0, 80)))
        // Output and history frames hand back the bytes after the opcode unchanged.
        assertArrayEquals(bytes(0x1b, 'A'.code), (TerminalProtocol.decode(bytes(3, 0x1b, 'A'.code)) as Frame.Output).data)
        assertArrayEquals(bytes('h'.code), (TerminalProtocol.decode(bytes(10, 'h'.code)) as Frame.History).data)
        assertEquals(Frame.HistoryEnd, TerminalProtocol.decode(bytes(11)))
        assertEquals(Frame.Ping, TerminalProtocol.decode(bytes(8)))
        assertEquals(Frame.MouseMode(true), TerminalProtocol.decode(frame(17, """{"enabled":true}""")))
        assertEquals(Frame.Exit(TerminalProtocol.ExitPayload(0, "bye")), TerminalProtocol.decode(frame(5, """{"code":0,"reason":"bye"}""")))
        assertEquals(
            Frame.HistoryOlderEnd(TerminalProtocol.HistoryOlderEndPayload(false, 40)),
            TerminalProtocol.decode(frame(14, """{"atTop":false,"lines":40}""")),
        )
        // Empty input has no opcode at all and reports -1.
        assertEquals(Frame.Unknown(-1), TerminalProtocol.decode(ByteArray(0)))
        assertEquals(Frame.Unknown(200), TerminalProtocol.decode(bytes(200)))
        // Opcode 18 is the one the client uses for open latency; it is not decoded as a server
        // frame, even with a valid body.
        assertEquals(Frame.Unknown(18), TerminalProtocol.decode(frame(18, "{}")))
    }

    @Test
    fun readyAndPongKeepOnlyOwnedModeAndMalformedPayloadsDegrade() {
        // READY keeps `mode` only when it is "owned". Any other daemon mode is reported as
        // "takeover", and the daemon's own word is kept in `daemonMode`.
        val mirror = TerminalProtocol.decode(frame(4, """{"paneId":"%1","cols":80,"rows":24,"mode":"mirror"}""")) as Frame.Ready
        assertEquals("takeover", mirror.payload.mode)
        assertEquals("mirror", mirror.payload.daemonMode)
        val owned = TerminalProtocol.decode(frame(4, """{"paneId":"%1","cols":80,"rows":24,"mode":"owned"}""")) as Frame.Ready
        assertEquals("owned", owned.payload.mode)
        // Malformed READY JSON gives an `Error` that names the frame.
        assertEquals(Frame.Error(TerminalProtocol.ErrorPayload("malformed READY frame")), TerminalProtocol.decode(frame(4, "{")))
        assertEquals(Frame.Pong(TerminalProtocol.PongPayload()), TerminalProtocol.decode(bytes(15)))
        assertEquals(Frame.Pong(TerminalProtocol.PongPayload("takeover", "mirror")), TerminalProtocol.decode(frame(15, """{"mode":"mirror"}""")))
        // Each opcode degrades in its own way. A bad PONG falls back to the default payload, EXIT
        // keeps an `Exit` frame carrying a reason, ERROR becomes a generic `Error`, and
        // HISTORY_OLDER_END assumes `atTop` is true.
        assertEquals(Frame.Pong(TerminalProtocol.PongPayload()), TerminalProtocol.decode(frame(15, "nope")))
        assertEquals(Frame.Exit(TerminalProtocol.ExitPayload(reason = "malformed EXIT frame")), TerminalProtocol.decode(frame(5, "[")))
        assertEquals(Frame.Error(TerminalProtocol.ErrorPayload("malformed ERROR frame")), TerminalProtocol.decode(frame(6, "")))
        // A notice with no `kind` decodes as `Unknown` instead of `Notice`.
        assertEquals(Frame.Unknown(19), TerminalProtocol.decode(frame(19, "{}")))
        assertEquals(
            Frame.HistoryOlderEnd(TerminalProtocol.HistoryOlderEndPayload(atTop = true)),
            TerminalProtocol.decode(frame(14, "x")),
        )
        // `isReadOnly` holds for a resize refusal whose reason is "read_only", or for the kind
        // "read-only"; any other refusal reason leaves it false.
        val refused = TerminalProtocol.decode(frame(19, """{"kind":"resize-refused","reason":"read_only"}""")) as Frame.Notice
        assertTrue(refused.payload.isReadOnly)
        val other = TerminalProtocol.decode(frame(19, """{"kind":"resize-refused","reason":"too_small"}""")) as Frame.Notice
        assertFalse(other.payload.isReadOnly)
        assertTrue(TerminalProtocol.NoticePayload(kind = "read-only").isReadOnly)
    }

    /**
     * Merges every span covering the index in list order, with later spans overriding earlier
     * ones. `reduce` throws on an uncovered position, so these checks rely on every character
     * carrying some span.
     */
    private fun AnnotatedString.styleAt(index: Int): SpanStyle =
        spanStyles.filter { index >= it.start && index < it.end }.map { it.item }.reduce { a, b -> a.merge(b) }

    @Test
    fun ansiParserAppliesColoursAndResetsAndDropsOtherSequences() {
        val verbose = Color(0xFF808080)
        val esc = "\u001B"
        // In SGR terms: 31 is red, 0 resets, 1;38;5;196 is bold with 256-colour 196, and 39;22
        // restores the default foreground and drops bold. 2K and the OSC title must vanish without
        // adding text. 92;44 is bright green on blue and a bare m resets. 38;2;1;2;3 is
        // truecolour, 48;5;232 is a grey background, and 49;2 clears the background and sets dim.
        val text = "a${esc}[31mb${esc}[0mc${esc}[1;38;5;196md${esc}[39;22me${esc}[2K${esc}]0;title\u0007" +
            "${esc}[92;44mf${esc}[mg${esc}[38;2;1;2;3;48;5;232mh${esc}[49;2mi"
        val s = AnsiParser.annotatedString(text, 12f, verbose)
        assertEquals("abcdefghi", s.text)
        // Unstyled text takes the `verbose` colour passed in, not `Unspecified`.
        assertEquals(verbose, s.styleAt(0).color)
        assertEquals(Color(0xFFCD3131), s.styleAt(1).color)
        assertEquals(verbose, s.styleAt(2).color)
        // In the 6×6×6 cube, 196 − 16 = 180 = 5·36, which is red level 5 (255) with green and blue
        // at 0.
        assertEquals(Color(255, 0, 0), s.styleAt(3).color)
        assertEquals(FontWeight.Bold, s.styleAt(3).fontWeight)
        assertEquals(verbose, s.styleAt(4).color)
        assertEquals(null, s.styleAt(4).fontWeight)
        assertEquals(Color(0xFF23D18B), s.styleAt(5).color)
        assertEquals(Color(0xFF2472C8), s.styleAt(5).background)
        assertEquals(verbose, s.styleAt(6).color)
        assertEquals(Color.Unspecified, s.styleAt(6).background)
        assertEquals(Color(1, 2, 3), s.styleAt(7).color)
        // Index 232 is the first grey step, 8 + 10·0 = 8.
        assertEquals(Color(8, 8, 8), s.styleAt(7).background)
        // Dim keeps the current colour and lowers its alpha to 0.6.
        assertEquals(Color(1, 2, 3).copy(alpha = 0.6f), s.styleAt(8).color)
        assertEquals(Color.Unspecified, s.styleAt(8).background)
    }

    @Test
    fun slashCatalogMatchesTheTypedPrefixPerAgent() {
        val ids = { text: String, kind: CrewAgentKind -> AgentCommandCatalog.matching(text, kind).map { it.id } }
        // Prefix matching ignores case ("/MOD" finds "/mode" and the "/model …" entries) and keeps
        // catalog order.
        assertEquals(listOf("/mode", "/model default", "/model sonnet", "/model opus"), ids("/MOD", CrewAgentKind.CLAUDE))
        // Text without a leading slash matches nothing.
        assertEquals(emptyList<String>(), ids("mod", CrewAgentKind.CLAUDE))
        assertEquals(listOf("/stop", "/clear", "/help"), ids("/", CrewAgentKind.AGY))
        assertEquals(listOf("/model gemini-2.5-pro", "/model gemini-2.5-flash"), ids("/model g", CrewAgentKind.QWEN))
        // An agent name containing "Codex" resolves to the Codex list even though it also contains
        // "Claude". An unrecognised name gets only the two generic commands.
        assertEquals(AgentCommandCatalog.commands(CrewAgentKind.CODEX), AgentCommandCatalog.commandsForAgent("Claude-Codex"))
        assertEquals(listOf("/stop", "/help"), AgentCommandCatalog.commandsForAgent("bash").map { it.id })
    }

    @Test
    fun failedSheetListsSendFailuresInOrderAndShowsOnlyWhileAskedAndAny() {
        fun user(id: String, failure: UserEntryFailureState?) =
            ConversationEntry.User(UserEntry(id = id, paneId = "%1", text = id, createdAtMs = 0, failureState = failure))
        val entries = listOf(
            user("ok", null),
            user("f1", UserEntryFailureState.SendFailed("offline")),
            ConversationEntry.Frozen(FrozenEntry("z", 0, 0.0, "snap")),
            user("unknown", UserEntryFailureState.DeliveryUnknown("no ack")),
            user("f2", UserEntryFailureState.SendFailed("timeout")),
        )
        val failed = failedUserEntries(entries)
        // Only `SendFailed` users are listed, in conversation order. Frozen entries and
        // `DeliveryUnknown` users are skipped.
        assertEquals(listOf("f1", "f2"), failed.map { it.id })
        // The sheet shows only when it was asked for and at least one failure exists.
        assertTrue(shouldPresentFailedMessagesSheet(true, failed))
        assertFalse(shouldPresentFailedMessagesSheet(false, failed))
        assertFalse(shouldPresentFailedMessagesSheet(true, failedUserEntries(entries.take(1))))
    }
}
