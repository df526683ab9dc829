package com.selderel.termio.stubs.relay

import io.javalin.Javalin
import kotlinx.serialization.json.JsonObject
import java.nio.ByteBuffer

// The terminal attach WebSocket, in the binary frames of the app's terminal/TerminalProtocol.kt:
// one opcode byte, then the body. Out: READY, the screen as HISTORY, then OUTPUT as the screen
// changes; in: INPUT is typed into the pane, RESIZE sets its size, PING gets a PONG.

const val OP_INPUT = 1
const val OP_RESIZE = 2
const val OP_OUTPUT = 3
const val OP_READY = 4
const val OP_EXIT = 5
const val OP_DETACH = 7
const val OP_PING = 8
const val OP_GEOMETRY = 9
const val OP_HISTORY = 10
const val OP_HISTORY_END = 11
const val OP_HISTORY_MORE = 12
const val OP_HISTORY_OLDER_END = 14
const val OP_PONG = 15

fun Attachment.frame(op: Int, body: ByteArray = ByteArray(0)) = synchronized(this) {
    runCatching { ws.send(ByteBuffer.wrap(byteArrayOf(op.toByte()) + body)) }
}

fun Attachment.frame(op: Int, body: JsonObject) = frame(op, body.toString().toByteArray())

fun Relay.terminalRoutes(app: Javalin) {
    // Refuses the upgrade itself (401, 404) for a bad token or an unknown pane.
    app.wsBeforeUpgrade("/api/terminal/attach") { ctx ->
        val user = authenticate(ctx.header("Authorization")).user
        locked { pane(user, ctx.queryParam("paneId")) }
    }
    app.ws("/api/terminal/attach") { ws ->
        ws.onConnect { ctx ->
            val user = authenticate(ctx.header("Authorization")).user
            locked {
                val p = pane(user, ctx.queryParam("paneId"))
                val a = Attachment(ctx, p, if (ctx.queryParam("mode") == "owned") "owned" else "takeover")
                val cols = ctx.queryParam("cols")?.toIntOrNull()
                val rows = ctx.queryParam("rows")?.toIntOrNull()
                if (cols != null && rows != null) resize(p, cols, rows)
                a.frame(OP_READY, obj("paneId" to p.id, "cols" to p.cols, "rows" to p.rows, "mode" to a.mode))
                a.frame(OP_HISTORY, p.lines.joinToString("\r\n").toByteArray())
                a.frame(OP_HISTORY_END)
                p.attachments += a
                attached[ctx.sessionId()] = a
            }
        }
        ws.onBinaryMessage { ctx ->
            val a = attached[ctx.sessionId()] ?: return@onBinaryMessage
            val data = ctx.data().copyOfRange(ctx.offset(), ctx.offset() + ctx.length())
            if (data.isEmpty()) return@onBinaryMessage
            val body = data.copyOfRange(1, data.size)
            locked {
                when (data[0].toInt() and 0xFF) {
                    OP_INPUT -> write(a.pane, String(body))
                    OP_RESIZE -> if (body.size >= 4) resize(a.pane,
                        ((body[0].toInt() and 0xFF) shl 8) or (body[1].toInt() and 0xFF),
                        ((body[2].toInt() and 0xFF) shl 8) or (body[3].toInt() and 0xFF))
                    OP_PING -> a.frame(OP_PONG, obj("mode" to a.mode))
                    // The whole screen went out as HISTORY on attach, so there is nothing older.
                    OP_HISTORY_MORE -> a.frame(OP_HISTORY_OLDER_END, obj("atTop" to true, "lines" to 0))
                    OP_DETACH -> runCatching { ctx.closeSession() }
                    else -> Unit
                }
            }
        }
        ws.onClose { ctx -> attached.remove(ctx.sessionId())?.let { it.pane.attachments.remove(it) } }
        ws.onError { ctx -> attached.remove(ctx.sessionId())?.let { it.pane.attachments.remove(it) } }
    }
}
