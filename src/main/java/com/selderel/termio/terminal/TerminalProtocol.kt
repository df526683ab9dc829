/*
 * Builds the binary frames the client sends and parses the frames the server sends. In every frame
 * the first byte is the opcode, and the body after it is raw bytes, a pair of big-endian u16
 * values, or JSON parsed with termioJson. Each encoder puts the opcode in front of a body through
 * withOpcode. decode removes that byte, switches on the unsigned opcode and returns a sealed
 * Frame. A body that fails to parse never throws out of decode: each opcode swaps in a fixed
 * fallback frame instead. READY and PONG mode strings are reduced to "owned" or "takeover", and
 * the raw string is kept in the transient daemonMode field.
 */
package com.selderel.termio.terminal

import com.selderel.termio.model.termioJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import okio.ByteString

/**
 * 二进制帧协议的 Kotlin 编解码。
 * 首字节 = opcode；其余字段按 opcode 解释。
 */
object TerminalProtocol {
    const val DAEMON_MODE_READ_ONLY = "mirror"

    const val NOTICE_KIND_READ_ONLY = "read-only"
    const val NOTICE_KIND_RESIZE_REFUSED = "resize-refused"
    const val NOTICE_REASON_READ_ONLY = "read_only"

    object Op {
        const val INPUT = 1
        const val RESIZE = 2
        const val DETACH = 7
        const val PING = 8
        const val HISTORY_MORE = 12
        const val CONTENT_PARITY = 16

        const val PONG = 15 // S→C：空载，或可选 JSON PongPayload
        const val MOUSE_MODE = 17

        // S→C READY：JSON。
        const val READY = 4

        // S→C NOTICE：JSON NoticePayload。
        const val NOTICE = 19

        // C→S OPEN_LATENCY：JSON OpenLatencyPayload。
        const val OPEN_LATENCY = 18

        // C→S RENDER_ANOMALY：JSON，超过 4096 字节截断。
        const val RENDER_ANOMALY = 20

        // S→C OUTPUT：payload = 终端字节（raw）。
        const val OUTPUT = 3

        // S→C EXIT：JSON。
        const val EXIT = 5

        // S→C ERROR：JSON。
        const val ERROR = 6

        // S→C GEOMETRY：cols(u16 BE)+rows(u16 BE)。
        const val GEOMETRY = 9

        // S→C HISTORY：payload = 历史字节。
        const val HISTORY = 10

        // S→C HISTORY_END：无 payload。
        const val HISTORY_END = 11

        // S→C HISTORY_OLDER：payload = 更早的历史字节。
        const val HISTORY_OLDER = 13

        // S→C HISTORY_OLDER_END：JSON HistoryOlderEndPayload。
        const val HISTORY_OLDER_END = 14
    }

    /**
     * read_only 判定：kind=="read-only" OR (kind=="resize-refused" && reason=="read_only")。
     */
    @Serializable
    data class NoticePayload(
        val kind: String,
        val reason: String = "",
        val cols: Int? = null,
        val rows: Int? = null,
        val reqCols: Int? = null,
        val reqRows: Int? = null,
    ) {
        /**
         * reason defaults to the empty string, so a resize-refused notice with no reason is not
         * read-only; only reason "read_only" makes it count.
         */
        val isReadOnly: Boolean
            get() =
                kind == NOTICE_KIND_READ_ONLY ||
                    (kind == NOTICE_KIND_RESIZE_REFUSED && reason == NOTICE_REASON_READ_ONLY)

        /**
         * Missing sizes print as 0. For example, cols=120 and rows=null give grid=120x0.
         */
        fun logLine(): String =
            "kind=$kind reason=$reason grid=${cols ?: 0}x${rows ?: 0} req=${reqCols ?: 0}x${reqRows ?: 0}"
    }

    // ---- JSON payload 模型 ----

    @Serializable
    data class ReadyPayload(
        val paneId: String,
        val cols: Int,
        val rows: Int,
        val mode: String = "takeover",
        /** 服务端原始 mode；不参与序列化。 */
        @Transient val daemonMode: String? = null,
    )

    /**
     * Both fields are optional, so a body of {} decodes to an ExitPayload with null code and null
     * reason.
     */
    @Serializable
    data class ExitPayload(
        val code: Int? = null,
        val reason: String? = null,
    )

    @Serializable
    data class ErrorPayload(
        val message: String,
    )

    /**
     * If this body fails to parse, decode uses atTop=true in place of these defaults.
     */
    @Serializable
    data class HistoryOlderEndPayload(
        val atTop: Boolean = false,
        val lines: Int = 0,
    )

    @Serializable
    data class OpenLatencyPayload(
        val openId: String,
        val clientFirstReadableFrameMonotonicMs: Long? = null,
        val unfinishedReason: String? = null,
        val clientInstrumentationOverheadMs: Double? = null,
        val clientFirstReadableAtUtc: String? = null,
        val clientFirstReceiveAtUtc: String? = null,
    )

    @Serializable
    data class MouseModePayload(
        val enabled: Boolean,
    )

    @Serializable
    data class PongPayload(
        val mode: String? = null,
        /** 服务端原始 mode；不参与序列化。 */
        @Transient val daemonMode: String? = null,
    )

    const val DISPLACED_BY_OTHER_DEVICE_REASON = "displaced_by_other_device"
    const val DISPLACED_BY_OPEN_REASON = "displaced_by_open"

    const val TAKEOVER_AVAILABLE_REASON = "takeover_available"
    const val DISPLACED_INPUT_IDLE_REASON = "displaced_input_idle"

    const val PROMOTE_RETRY_REASON = "peer_exited_retry"

    // ---- 已解析的入站（S→C）帧 ----

    sealed interface Frame {
        data class Ready(
            val payload: ReadyPayload,
        ) : Frame

        /**
         * Data-class equality on a ByteArray property compares array references, not contents, so
         * two Output frames holding equal bytes are not equal.
         */
        data class Output(
            val data: ByteArray,
        ) : Frame

        data class Exit(
            val payload: ExitPayload,
        ) : Frame

        data class Error(
            val payload: ErrorPayload,
        ) : Frame

        data class Geometry(val cols: Int, val rows: Int) : Frame

        /** HISTORY 原始字节。 */
        data class History(
            val data: ByteArray,
        ) : Frame

        data object HistoryEnd : Frame

        data class HistoryOlder(
            val data: ByteArray,
        ) : Frame

        data class HistoryOlderEnd(
            val payload: HistoryOlderEndPayload,
        ) : Frame

        data class Notice(
            val payload: NoticePayload,
        ) : Frame

        data class Pong(
            val payload: PongPayload,
        ) : Frame

        data class MouseMode(
            val enabled: Boolean,
        ) : Frame

        data object Ping : Frame

        /**
         * op is -1 for an empty message; otherwise it is the unsigned opcode, from 0 to 255.
         */
        data class Unknown(
            val op: Int,
        ) : Frame
    }

    // ---- 编码 ----

    private fun withOpcode(
        op: Int,
        body: ByteArray,
    ): ByteArray {
        val out = ByteArray(1 + body.size)
        // toByte keeps only the low 8 bits of op, which is enough for every opcode defined in Op.
        out[0] = op.toByte()
        body.copyInto(out, 1)
        return out
    }

    fun encodeInput(data: ByteArray): ByteArray = withOpcode(Op.INPUT, data)

    fun encodeResize(
        cols: Int,
        rows: Int,
    ): ByteArray {
        // Only the low 16 bits of each value are sent, big-endian. For example, cols=300 and
        // rows=40 give the bytes 0x01 0x2C 0x00 0x28, and a value above 65535 wraps.
        val body =
            byteArrayOf(
                ((cols shr 8) and 0xFF).toByte(),
                (cols and 0xFF).toByte(),
                ((rows shr 8) and 0xFF).toByte(),
                (rows and 0xFF).toByte(),
            )
        return withOpcode(Op.RESIZE, body)
    }

    /**
     * A one-byte frame with no body; PING and HISTORY_MORE below are built the same way.
     */
    fun encodeDetach(): ByteArray = byteArrayOf(Op.DETACH.toByte())

    /**
     * C→S OPEN_LATENCY opcode 18。负载是小 JSON，只包含计时字段，不包含终端正文。
     */
    fun encodeOpenLatency(payload: OpenLatencyPayload): ByteArray =
        withOpcode(Op.OPEN_LATENCY, termioJson.encodeToString(OpenLatencyPayload.serializer(), payload).encodeToByteArray())

    /**
     * C→S RENDER_ANOMALY opcode 20。payload 是 JSON，超过 4096 字节时截断。
     */
    fun encodeRenderAnomaly(json: String): ByteArray {
        val bytes = json.encodeToByteArray()
        // The cut is made by UTF-8 byte count, not by character. A 5000-byte string sends only its
        // first 4096 bytes, so the whole frame is 4097 bytes.
        val capped = if (bytes.size <= 4 * 1024) bytes else bytes.copyOf(4 * 1024)
        return withOpcode(Op.RENDER_ANOMALY, capped)
    }

    fun encodePing(): ByteArray = byteArrayOf(Op.PING.toByte())

    fun encodeHistoryMore(): ByteArray = byteArrayOf(Op.HISTORY_MORE.toByte())

    /**
     * Unlike RENDER_ANOMALY, this body has no size cap.
     */
    fun encodeContentParity(json: String): ByteArray {
        val bytes = json.encodeToByteArray()
        return withOpcode(Op.CONTENT_PARITY, bytes)
    }

    fun decode(msg: ByteArray): Frame {
        // A message with no opcode byte cannot be routed, so it becomes Unknown(-1).
        if (msg.isEmpty()) return Frame.Unknown(-1)
        // Masking with 0xFF stops opcodes 128 to 255 from turning negative through sign extension.
        val op = msg[0].toInt() and 0xFF
        // A frame that is only one byte gets an empty body here.
        val body = msg.copyOfRange(1, msg.size)
        return when (op) {
            Op.READY ->
                runCatching {
                    val payload = termioJson.decodeFromString(ReadyPayload.serializer(), body.decodeToString())
                    // Any mode other than "owned" becomes "takeover". For example, "mirror" gives
                    // mode=takeover and daemonMode=mirror. A READY body that fails to parse gives
                    // an Error frame instead of Ready.
                    Frame.Ready(
                        payload.copy(
                            mode = if (payload.mode == "owned") "owned" else "takeover",
                            daemonMode = payload.mode,
                        ),
                    )
                }.getOrElse { Frame.Error(ErrorPayload("malformed READY frame")) }
            Op.OUTPUT -> Frame.Output(body)
            // A NOTICE body that fails to parse is treated the same as an opcode that is not
            // recognized.
            Op.NOTICE -> runCatching { Frame.Notice(termioJson.decodeFromString(NoticePayload.serializer(), body.decodeToString())) }
                .getOrElse { Frame.Unknown(op) }

            Op.EXIT ->
                runCatching {
                    // A bad EXIT body still gives an Exit frame, with a reason string that marks
                    // it as malformed.
                    Frame.Exit(termioJson.decodeFromString(ExitPayload.serializer(), body.decodeToString()))
                }.getOrElse { Frame.Exit(ExitPayload(reason = "malformed EXIT frame")) }

            Op.ERROR ->
                runCatching {
                    Frame.Error(termioJson.decodeFromString(ErrorPayload.serializer(), body.decodeToString()))
                }.getOrElse { Frame.Error(ErrorPayload("malformed ERROR frame")) }

            Op.PING -> Frame.Ping
            Op.PONG ->
                if (body.isEmpty()) {
                    // An empty PONG body gives a payload whose mode and daemonMode are both null.
                    Frame.Pong(PongPayload())
                } else {
                    runCatching {
                        val payload = termioJson.decodeFromString(PongPayload.serializer(), body.decodeToString())
                        // A null mode stays null here, unlike READY, where a missing mode defaults
                        // to "takeover".
                        Frame.Pong(
                            payload.copy(
                                mode = payload.mode?.let { if (it == "owned") "owned" else "takeover" },
                                daemonMode = payload.mode,
                            ),
                        )
                    }.getOrElse { Frame.Pong(PongPayload()) }
                }
            Op.MOUSE_MODE ->
                runCatching {
                    // Only the enabled flag is kept; a body that fails to parse gives Unknown(op).
                    Frame.MouseMode(
                        termioJson.decodeFromString(MouseModePayload.serializer(), body.decodeToString()).enabled,
                    )
                }.getOrElse { Frame.Unknown(op) }
            // OPEN_LATENCY / RENDER_ANOMALY 只有 C→S 方向。
            Op.OPEN_LATENCY -> Frame.Unknown(op)
            Op.RENDER_ANOMALY -> Frame.Unknown(op)
            Op.HISTORY -> Frame.History(body)
            Op.HISTORY_END -> Frame.HistoryEnd
            Op.GEOMETRY ->
                // 大端 u16 cols + u16 rows。
                if (body.size >= 4) {
                    val cols = ((body[0].toInt() and 0xFF) shl 8) or (body[1].toInt() and 0xFF)
                    val rows = ((body[2].toInt() and 0xFF) shl 8) or (body[3].toInt() and 0xFF)
                    Frame.Geometry(cols, rows)
                } else {
                    Frame.Error(ErrorPayload("malformed GEOMETRY frame"))
                }
            Op.HISTORY_OLDER -> Frame.HistoryOlder(body)
            Op.HISTORY_OLDER_END ->
                runCatching {
                    // If this body fails to parse, the frame reports atTop=true with lines=0.
                    Frame.HistoryOlderEnd(
                        termioJson.decodeFromString(HistoryOlderEndPayload.serializer(), body.decodeToString()),
                    )
                }.getOrElse { Frame.HistoryOlderEnd(HistoryOlderEndPayload(atTop = true)) }
            else -> Frame.Unknown(op)
        }
    }

    /**
     * Copies the ByteString into an array and sends it through the same decode path.
     */
    fun decode(bytes: ByteString): Frame = decode(bytes.toByteArray())
}
