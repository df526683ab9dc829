package com.selderel.termio.stubs.relay

import io.javalin.Javalin
import io.javalin.http.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

// Pairing stand-in Macs, their panes, and what the app does in a pane: messages, keys, uploads,
// pane and window actions, agent groups, the pane streams.

private val PAIR_EXPIRY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

fun Relay.paneRoutes(app: Javalin) {
    app.post("/api/daemons/pair-code-init") { ctx ->
        ctx.send(locked {
            val code = PairCode(letters(8), ctx.user, now() + 10 * 60_000L)
            pairCodes[code.code] = code
            log("pair code ${code.code} for ${ctx.user.login}; the stand-in Mac claims it with: curl -X POST 'http://127.0.0.1:$port/admin/claim?code=${code.code}'")
            obj("short_code" to code.code, "expires_at" to PAIR_EXPIRY.format(java.time.Instant.ofEpochMilli(code.expiresAtMs)))
        })
    }
    app.get("/api/daemons/pair-token-status") { ctx ->
        ctx.send(locked {
            val code = pairCodes[ctx.queryParam("token")]?.takeIf { it.user === ctx.user } ?: fail(404, "unknown pairing token")
            val status = when { code.daemon != null -> "consumed"; now() > code.expiresAtMs -> "expired"; else -> "valid" }
            obj("status" to status, "user_id" to ctx.user.id)
        })
    }
    app.post("/api/daemons/pair-qr-claim") { ctx ->
        val b = ctx.jsonBody()
        ctx.send(locked {
            val user = ctx.user
            val qr = qrTokens[b.s("token")] ?: fail(404, "unknown pairing token")
            val before = qr.daemon
            if (before != null && before.owner !== user) fail(409, "This Mac is paired with another account")
            val d = before ?: pairDaemon(user, b.s("machine_name") ?: qr.machineName).also { qr.daemon = it }
            obj("daemon_id" to d.id, "daemon_token" to d.token, "user_id" to user.id, "relay_host" to "127.0.0.1:$port", "already_paired" to (before != null))
        })
    }
    // The stand-in Mac: it types in the code the phone shows, or shows a QR token for the phone.
    app.post("/admin/claim") { ctx ->
        ctx.send(locked {
            val code = pairCodes[ctx.queryParam("code")?.uppercase()?.replace(" ", "")] ?: fail(404, "unknown pair code")
            if (code.daemon != null) fail(409, "this pair code was used already")
            if (now() > code.expiresAtMs) fail(410, "this pair code has expired")
            val d = pairDaemon(code.user, ctx.queryParam("name") ?: "Stand-in Mac").also { code.daemon = it }
            obj("daemon_id" to d.id, "machine_name" to d.machineName, "panes" to d.panes.map { it.id })
        })
    }
    app.post("/admin/qr") { ctx ->
        ctx.send(locked {
            val qr = QrToken(hex(32), ctx.queryParam("name") ?: "Stand-in Mac")
            qrTokens[qr.token] = qr
            log("stand-in Mac shows the pairing QR: termio://pair?token=${qr.token}")
            obj("token" to qr.token, "uri" to "termio://pair?token=${qr.token}")
        })
    }
    app.get("/api/daemons") { ctx ->
        ctx.send(locked {
            j(daemonsOf(ctx.user).map {
                obj("id" to it.id, "machineName" to it.machineName, "lastSeenAt" to iso(now()), "pairedAt" to iso(it.pairedAtMs),
                    "connected" to true, "revoked" to false, "daemonVersion" to "1.1.227")
            })
        })
    }
    app.delete("/api/daemons/{id}") { ctx ->
        locked {
            val d = daemon(ctx.user, ctx.pathParam("id").toIntOrNull() ?: fail(404, "daemon not found"))
            removeDaemon(d)
            panesChanged(ctx.user)
        }
        ctx.ok()
    }
    app.get("/api/connected-mac") { ctx -> ctx.send(locked { obj("machineName" to daemonsOf(ctx.user).firstOrNull()?.machineName) }) }

    app.get("/api/panes") { ctx -> ctx.send(locked { j(panesOf(ctx.user, ctx.intQuery("daemonId")).map(::paneJson)) }) }
    sse(app, "/api/pane-list", "pane-list") { s, _ -> s.send("pane-list", j(panesOf(s.user, s.daemonId).map(::paneJson))) }
    sse(app, "/api/pane-status", "pane-status") { s, _ ->
        panesOf(s.user).filter { s.paneId == null || it.id == s.paneId }.forEach { s.send("pane-status", statusJson(it)) }
        if (s.paneId == null) s.send("access-status", accessJson(s.user))
    }
    sse(app, "/api/conversation", "conversation") { s, ctx ->
        val p = panesOf(s.user).firstOrNull { it.id == s.paneId } ?: return@sse
        val limit = ctx.intQuery("limit") ?: 20
        s.send("conversation", obj("type" to "conversation-history", "paneId" to p.id, "events" to p.messages.takeLast(3 * limit).map(::eventJson)))
    }
    app.get("/api/pane/snapshot") { ctx -> ctx.send(locked { pane(ctx.user, ctx.queryParam("paneId")).let { obj("content" to it.screen, "seq" to it.seq, "cols" to it.cols) } }) }
    sse(app, "/api/pane/snapshot-stream", "snapshot") { s, _ ->
        panesOf(s.user).firstOrNull { it.id == s.paneId }?.let { s.send("snapshot", snapshotJson(it)) }
    }

    app.post("/api/send") { ctx ->
        val b = ctx.jsonBody()
        locked {
            val p = pane(ctx.user, b.s("paneId"))
            val text = b.s("text").orEmpty()
            if (text.isBlank()) fail(400, "empty message")
            deliver(p, b.s("entry_uuid") ?: UUID.randomUUID().toString(), text, null, keyText(b.s("submitKey") ?: "C-m"))
            // The approval keystroke, or a typed reply, answers the prompt the pane awaits.
            if (p.prompt != null) answered(p)
        }
        ctx.ok("state" to "committed")
    }
    // An agent of a stand-in Mac asks for approval: the body is the prompt (question, options, selectionStyle).
    app.post("/admin/approval") { ctx ->
        val b = ctx.jsonBody()
        ctx.send(locked {
            val p = daemons.flatMap { it.panes }.firstOrNull { it.id == ctx.queryParam("paneId") } ?: fail(404, "pane not found")
            if (b["question"] == null && b["options"] == null) fail(400, "no question or options")
            p.prompt = JsonObject(b.filterKeys { it == "question" || it == "options" || it == "selectionStyle" })
            pushStatus(p)
            statusJson(p)
        })
    }
    app.get("/api/send-status") { ctx -> ctx.send(obj("state" to (locked { sendStates[ctx.queryParam("entry_uuid")] } ?: "absent"))) }
    app.post("/api/send-key") { ctx ->
        val b = ctx.jsonBody()
        locked { pane(ctx.user, b.s("paneId")).let { write(it, b.strings("keys").joinToString("") { k -> keyText(k) }) } }
        ctx.ok()
    }
    app.post("/api/stop-agent") { ctx ->
        locked {
            val p = pane(ctx.user, ctx.jsonBody().s("paneId"))
            write(p, "\u0003")
            p.state = "idle"
            pushStatus(p)
        }
        ctx.ok()
    }
    app.post("/api/upload-image") { ctx ->
        val f = ctx.uploadedFile("image") ?: fail(400, "no image")
        val bytes = f.content().readBytes()
        locked {
            val p = pane(ctx.user, ctx.formParam("paneId"))
            val uuid = ctx.formParam("entry_uuid") ?: UUID.randomUUID().toString()
            val index = ctx.formParam("image_index")?.toIntOrNull() ?: 0
            val path = "/tmp/claude-bridge-images/$uuid-$index.${f.extension().removePrefix(".").ifEmpty { "jpg" }}"
            uploads[path] = StoredFile(path, f.filename(), f.contentType() ?: "image/jpeg", bytes, ctx.user, null, null)
            val paths = pendingImages.getOrPut(uuid) { mutableListOf() }.apply { add(path) }
            sendStates[uuid] = "pending"
            // The message's text comes with its first image.
            if (index == 0) pendingTexts[uuid] = ctx.formParam("text").orEmpty()
            if (index + 1 >= (ctx.formParam("total_images")?.toIntOrNull() ?: 1)) {
                pendingImages.remove(uuid)
                deliver(p, uuid, pendingTexts.remove(uuid).orEmpty(), paths, "\r")
            }
        }
        ctx.ok()
    }
    app.post("/api/upload-file") { ctx ->
        val f = ctx.uploadedFile("file") ?: fail(400, "no file")
        val bytes = f.content().readBytes()
        val path = locked {
            val p = pane(ctx.user, ctx.formParam("paneId"))
            val path = "/tmp/termio-files/${hex(4)}/${f.filename()}"
            uploads[path] = StoredFile(path, f.filename(), f.contentType() ?: "application/octet-stream", bytes, ctx.user, null, null)
            val text = ctx.formParam("text").orEmpty()
            deliver(p, UUID.randomUUID().toString(), if (text.isBlank()) path else "$path\n$text", null, "\r")
            path
        }
        ctx.ok("paths" to listOf(path))
    }
    app.get("/api/image") { ctx ->
        val file = locked { uploads[ctx.queryParam("path")]?.takeIf { it.owner === ctx.user } } ?: fail(404, "no such image")
        ctx.contentType(file.mime).result(file.bytes)
    }
    app.get("/api/messages") { ctx ->
        ctx.send(locked {
            val since = ctx.queryParam("sinceMs")?.toLongOrNull() ?: 0
            obj("entries" to pane(ctx.user, ctx.queryParam("paneId")).messages.filter { it.createdAtMs > since }.take(ctx.intQuery("limit") ?: 200).map(::remoteJson))
        })
    }
    app.get("/api/messages/before") { ctx ->
        ctx.send(locked {
            val before = ctx.queryParam("beforeMs")?.toLongOrNull() ?: Long.MAX_VALUE
            obj("entries" to pane(ctx.user, ctx.queryParam("paneId")).messages.filter { it.createdAtMs < before }.takeLast(ctx.intQuery("limit") ?: 100).map(::remoteJson))
        })
    }
    // The questions a pane's agent asks the user (POST /admin/agent-ask plays one asking) and their answers.
    app.get("/api/agent-asks/pending") { ctx ->
        ctx.send(locked { obj("asks" to pane(ctx.user, ctx.queryParam("paneId")).asks.filter { it.answer == null }.map { obj("askId" to it.id, "questions" to it.questions) }) })
    }
    app.post("/api/answer-popup") { ctx ->
        val b = ctx.jsonBody()
        locked {
            val p = pane(ctx.user, b.s("paneId"))
            val ask = p.asks.firstOrNull { it.id == b.s("toolUseId") && it.answer == null } ?: fail(404, "no such question is waiting")
            // The card answers the first question; the agent gets the picked options' labels with their indices.
            val options = (ask.questions.first() as? JsonObject)?.get("options") as? JsonArray
            val picked = b.strings("optionIndices").mapNotNull { it.toIntOrNull() }
            ask.answer = if (b.b("dismissed") == true) obj("dismissed" to true)
            else obj("optionIndex" to b.i("optionIndex"), "optionIndices" to picked, "labels" to picked.map { (options?.getOrNull(it) as? JsonObject)?.s("label") })
            push(p.daemon.owner, "pane-status", "pane-status", JsonObject(statusJson(p) + obj("resolvedAgentAskIds" to listOf(ask.id)))) { it.paneId == null || it.paneId == p.id }
            askEvent(p, "user", obj("type" to "tool_result", "tool_use_id" to ask.id, "content" to ask.answer.toString()))
        }
        ctx.ok()
    }
    app.post("/admin/agent-ask") { ctx ->
        val questions = runCatching { Json.parseToJsonElement(ctx.body()).jsonObject["questions"] as? JsonArray }.getOrNull()
        ctx.send(locked {
            val p = daemons.flatMap { it.panes }.firstOrNull { it.id == ctx.queryParam("paneId") } ?: fail(404, "pane not found")
            if (questions.isNullOrEmpty()) fail(400, "the body is {\"questions\":[…]}, as the agent's AskUserQuestion takes them")
            val ask = AgentAsk("agent-ask:${next()}", p, questions)
            p.asks += ask
            pushStatus(p)
            askEvent(p, "assistant", obj("type" to "tool_use", "id" to ask.id, "name" to "AskUserQuestion", "input" to obj("questions" to questions)))
            log("${p.id} asks the user (${ask.id}); its answer: curl 'http://127.0.0.1:$port/admin/agent-ask?id=${ask.id}'")
            askJson(ask)
        })
    }
    app.get("/admin/agent-ask") { ctx ->
        ctx.send(locked { askJson(daemons.flatMap { it.panes }.flatMap { it.asks }.firstOrNull { it.id == ctx.queryParam("id") } ?: fail(404, "no such question")) })
    }
    app.post("/api/pane-status/dismiss") { ctx -> locked { answered(pane(ctx.user, ctx.jsonBody().s("paneId"))) }; ctx.ok() }

    app.post("/api/pane/kill") { ctx ->
        val b = ctx.jsonBody()
        locked {
            val p = pane(ctx.user, b.s("paneId"))
            // A pane that had input in the last minute is killed only with the key this refusal hands out.
            if (now() - p.lastInputMs < 60_000L && (p.forceKey == null || b.s("force") != p.forceKey)) {
                p.forceKey = hex(8)
                fail(409, "recent_activity", "forceKey" to p.forceKey, "warning" to "This pane had input in the last minute.")
            }
            removePane(p)
            panesChanged(ctx.user)
        }
        ctx.ok()
    }
    app.post("/api/pane/focus") { ctx -> locked { pane(ctx.user, ctx.jsonBody().s("paneId")) }; ctx.ok() }
    app.post("/api/window/resize") { ctx ->
        val b = ctx.jsonBody()
        ctx.send(locked {
            val p = pane(ctx.user, b.s("paneId"))
            p.daemon.panes.filter { it.windowId == p.windowId }.forEach { resize(it, b.i("cols") ?: it.cols, b.i("rows") ?: it.rows) }
            obj("ok" to true, "cols" to p.cols, "rows" to p.rows, "mode" to b.s("mode"))
        })
    }
    app.post("/api/window/kill") { ctx ->
        locked {
            val p = pane(ctx.user, ctx.jsonBody().s("paneId"))
            p.daemon.panes.filter { it.windowId == p.windowId }.forEach(::removePane)
            panesChanged(ctx.user)
        }
        ctx.ok()
    }
    app.post("/api/spawn-agent") { ctx ->
        val b = ctx.jsonBody()
        val id = locked {
            val ref = b.s("referencePaneId")?.let { pane(ctx.user, it) }
            val d = ref?.daemon ?: daemon(ctx.user, b.i("daemonId"))
            val p = newPane(d, command(b.s("model") ?: "claude"), windowName = b.s("windowName"), cwd = b.s("agentRoot")?.substringAfterLast('/') ?: ref?.cwd)
            b.s("initialGoal")?.let { p.topic = it; deliver(p, UUID.randomUUID().toString(), it, null, "\r") }
            panesChanged(ctx.user)
            p.id
        }
        ctx.ok("paneId" to id)
    }
    app.post("/api/agent-group/create") { ctx ->
        val b = ctx.jsonBody()
        ctx.send(locked {
            val d = daemon(ctx.user, b.i("daemonId"))
            val first = newPane(d, command(b.s("model") ?: "claude"), windowName = b.s("windowName") ?: "agent-group", model = b.s("memberModel"))
            val group = listOf(first) + (2..(b.i("count") ?: 2)).map { newPane(d, first.cmd, windowId = first.windowId, model = first.model) }
            group.forEach { it.windowKind = "group"; it.groupCreatedAt = now() }
            panesChanged(ctx.user)
            obj("ok" to true, "windowId" to first.windowId, "paneIds" to group.map { it.id })
        })
    }
    app.post("/api/agent-group/add") { ctx ->
        val b = ctx.jsonBody()
        ctx.send(locked {
            val d = daemon(ctx.user, b.i("daemonId"))
            val first = d.panes.firstOrNull { it.windowId == b.s("windowId") } ?: fail(404, "agent group not found", "ok" to false)
            val added = (1..(b.i("count") ?: 2)).map { newPane(d, command(b.s("model") ?: first.cmd), windowId = first.windowId, model = first.model) }
            added.forEach { it.windowKind = first.windowKind; it.groupCreatedAt = first.groupCreatedAt }
            panesChanged(ctx.user)
            obj("ok" to true, "paneIds" to added.map { it.id })
        })
    }
    app.post("/api/agent-group/rename") { ctx ->
        val b = ctx.jsonBody()
        locked {
            val p = pane(ctx.user, b.s("paneId"))
            val name = b.s("name")?.trim().orEmpty().ifEmpty { fail(400, "name the group", "ok" to false) }
            p.daemon.panes.filter { it.windowId == p.windowId }.forEach { it.windowName = name }
            panesChanged(ctx.user)
        }
        ctx.ok()
    }
}

/** Pairs a stand-in Mac to [user]: it comes online with three tmux panes. */
fun Relay.pairDaemon(user: User, name: String): Daemon {
    val d = Daemon(next(), user, name)
    daemons += d
    newPane(d, "claude", model = "sonnet")
    newPane(d, "codex")
    newPane(d, "zsh")
    log("stand-in Mac ${d.id} \"$name\" paired to ${user.login} with panes ${d.panes.joinToString { it.id }}")
    panesChanged(user)
    return d
}

/** A new pane, in a new window unless [windowId] names one. */
fun Relay.newPane(d: Daemon, cmd: String, windowId: String? = null, windowName: String? = null, cwd: String? = null, model: String? = null): Pane {
    val window = d.panes.filter { it.windowId == windowId }
    val first = window.firstOrNull()
    val p = Pane("%${nextPane()}", d, first?.windowId ?: "@${next()}", first?.windowIndex ?: d.nextWindow++, windowName ?: first?.windowName ?: cmd,
        window.size, cmd, cwd ?: first?.cwd ?: "project")
    p.model = model
    d.panes += p
    return p
}

fun Relay.removePane(p: Pane) {
    p.daemon.panes.remove(p)
    p.attachments.forEach { it.frame(OP_EXIT, obj("code" to 0, "reason" to "pane closed")); runCatching { it.ws.closeSession() } }
}

fun Relay.removeDaemon(d: Daemon) {
    d.panes.toList().forEach(::removePane)
    daemons.remove(d)
    crews.removeIf { it.daemon === d }
}

fun command(model: String) = if (model == "shell") "zsh" else model

fun paneJson(p: Pane) = obj(
    "paneId" to p.id, "label" to "main:${p.windowIndex}.${p.paneIndex}", "registeredAt" to p.registeredAt, "sessionName" to "main",
    "windowIndex" to p.windowIndex, "windowName" to p.windowName, "paneIndex" to p.paneIndex, "paneTitle" to p.cmd,
    "cwdBasename" to p.cwd, "cmd" to p.cmd, "topicPreview" to (p.task ?: p.topic ?: p.messages.lastOrNull()?.text ?: ""),
    "crewId" to p.crew?.id, "windowId" to p.windowId, "agentKind" to if (p.cmd == "zsh") "shell" else p.cmd, "model" to p.model,
    "windowKind" to p.windowKind,
)

fun statusJson(p: Pane) = JsonObject(obj("type" to "status", "paneId" to p.id, "state" to if (p.prompt != null) "awaiting" else p.state, "daemonId" to p.daemon.id,
    "activeAgentAskIds" to p.asks.filter { it.answer == null }.map { it.id }) + p.prompt.orEmpty())

/** The pane no longer awaits: its prompt is gone, and the status streams are told. */
fun Relay.answered(p: Pane) {
    p.prompt = null
    pushStatus(p)
}

/** An ask (the agent's tool_use) or its answer (the tool_result) in the conversation streams open on [p], as the pane shows them. */
private fun Relay.askEvent(p: Pane, role: String, block: JsonObject) =
    conversationEvent(p, obj("type" to role, "message" to obj("role" to role, "content" to listOf(block)), "timestamp" to iso(now())))

/** [event] in the conversation streams open on [p]. */
private fun Relay.conversationEvent(p: Pane, event: JsonObject) =
    push(p.daemon.owner, "conversation", "conversation", obj("type" to "conversation-event", "paneId" to p.id, "event" to event)) { it.paneId == p.id }

private fun askJson(a: AgentAsk) = obj("askId" to a.id, "paneId" to a.pane.id, "questions" to a.questions, "answer" to a.answer)

private fun snapshotJson(p: Pane) = obj("content" to p.screen, "ts" to now(), "seq" to p.seq, "cols" to p.cols)

fun remoteJson(m: Msg) = obj("entry_uuid" to m.uuid, "paneId" to m.paneId, "role" to m.role, "text" to m.text, "createdAtMs" to m.createdAtMs, "imagePaths" to m.imagePaths)

/** A message as a conversation event; image paths stand on lines before the text, as in the pane. */
private fun eventJson(m: Msg) = obj(
    "type" to m.role,
    "message" to obj("role" to m.role, "content" to (m.imagePaths.orEmpty().map { "$it\n" }.joinToString("") + m.text)),
    "timestamp" to iso(m.createdAtMs),
)

/** The access the account has now, as the daemon control frame tells it: allowed while the trial or a paid plan runs. */
fun Relay.accessJson(user: User): JsonObject {
    val allowed = proActive(user)
    return obj("schemaVersion" to 1, "projectionId" to "user-${user.id}", "accessAllowed" to allowed,
        "commercialTier" to if (paidActive(user)) user.paidTier else if (allowed) "pro" else "free",
        "gateReason" to if (allowed) null else if (user.paidUntilMs != null) "subscription_expired" else "trial_ended", "confirmedAt" to now())
}

/** tmux key names (and raw characters) as the bytes they type. */
fun keyText(key: String): String = when {
    key == "Enter" || key == "C-m" || key == "ESC[13u" -> "\r"
    key == "BSpace" -> "\u007f"
    key == "Space" -> " "
    key == "Tab" -> "\t"
    key == "Escape" -> "\u001b"
    key.startsWith("ESC") -> "\u001b" + key.removePrefix("ESC")
    Regex("^C-[a-z]$").matches(key) -> (key[2] - 'a' + 1).toChar().toString()
    // Any other name gives an empty string in this stub, so nothing is typed. tmux send-keys
    // differs: it types named keys such as Up or F1 as their escape sequences, and a string it
    // does not recognise as a key as its literal characters.
    key.length == 1 -> key
    else -> ""
}

/** A message the user sent to [p]: into its conversation, and typed into its screen. */
fun Relay.deliver(p: Pane, uuid: String, text: String, imagePaths: List<String>?, submit: String) {
    val m = Msg(uuid, p.id, "user", text, now(), imagePaths)
    p.messages += m
    sendStates[uuid] = "committed"
    write(p, imagePaths.orEmpty().joinToString("") { "$it\r" } + text.replace("\n", "\r") + submit)
    conversationEvent(p, eventJson(m))
    panesChanged(p.daemon.owner)
}

/** Types into [p]'s screen and tells the snapshot streams and attached terminals. */
fun Relay.write(p: Pane, text: String) {
    val echo = p.type(text)
    p.lastInputMs = now()
    push(p.daemon.owner, "snapshot", "snapshot", snapshotJson(p)) { it.paneId == p.id }
    if (echo.isNotEmpty()) p.attachments.forEach { it.frame(OP_OUTPUT, echo.toByteArray()) }
}

fun Relay.resize(p: Pane, cols: Int, rows: Int) {
    p.cols = cols
    p.rows = rows
    p.attachments.forEach { it.frame(OP_GEOMETRY, byteArrayOf((cols shr 8).toByte(), cols.toByte(), (rows shr 8).toByte(), rows.toByte())) }
    push(p.daemon.owner, "snapshot", "snapshot", snapshotJson(p)) { it.paneId == p.id }
}

fun Relay.pushStatus(p: Pane) = push(p.daemon.owner, "pane-status", "pane-status", statusJson(p)) { it.paneId == null || it.paneId == p.id }

/** After panes came, went or changed: the pane lists and the sessions board, to every open stream of [user]. */
fun Relay.panesChanged(user: User) {
    streams.filter { it.user === user && it.kind == "pane-list" }.forEach { it.send("pane-list", j(panesOf(user, it.daemonId).map(::paneJson))) }
    streams.filter { it.user === user && it.kind == "sessions" }.forEach { it.send("sessions-board", sessionsBoard(user, it.daemonId)) }
}
