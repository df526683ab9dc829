package com.selderel.termio.stubs.relay

import io.javalin.Javalin
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.util.Base64
import java.util.UUID

// The inbox (one thread per agent pane), platform notifications and the files agents send.
// Agents write and send through the admin requests /admin/inbox and /admin/file.

fun Relay.inboxRoutes(app: Javalin) {
    app.get("/api/inbox/threads") { ctx ->
        ctx.send(locked {
            val user = ctx.user
            j(user.inbox.groupBy { it.slug }.filterKeys { it !in user.archived }.entries.sortedByDescending { it.value.last().createdAtMs }.map { (slug, msgs) ->
                val last = msgs.last()
                val paneId = msgs.firstNotNullOfOrNull { it.paneId }
                obj("agentSlug" to slug, "agentDisplay" to msgs.first().display, "lastBody" to last.body, "lastCreatedAtMs" to last.createdAtMs,
                    "unreadCount" to msgs.count { !it.read }, "paneId" to paneId, "pinned" to false, "waitingCount" to 0, "lastId" to last.id,
                    "ended" to (panesOf(user).none { it.id == paneId }))
            })
        })
    }
    app.get("/api/inbox/threads/{slug}/messages") { ctx ->
        ctx.send(locked {
            val before = ctx.queryParam("before")?.toLongOrNull() ?: Long.MAX_VALUE
            val after = ctx.queryParam("after")?.toLongOrNull() ?: Long.MIN_VALUE
            j(thread(ctx.user, ctx.pathParam("slug")).filter { it.id in (after + 1) until before }.takeLast(ctx.intQuery("limit") ?: 50).map(::inboxJson))
        })
    }
    app.post("/api/inbox/threads/archive") { ctx ->
        val scope = ctx.jsonBody().s("scope")
        val n = locked {
            val user = ctx.user
            val slugs = user.inbox.groupBy { it.slug }.filter { (slug, msgs) -> slug !in user.archived && (scope == "all" || msgs.none { !it.read }) }.keys
            user.archived += slugs
            slugs.size
        }
        ctx.ok("archived" to n)
    }
    app.post("/api/inbox/threads/{slug}/read") { ctx ->
        val upTo = ctx.jsonBody().s("upToId")?.toDoubleOrNull() ?: Double.MAX_VALUE
        locked { thread(ctx.user, ctx.pathParam("slug")).filter { it.id <= upTo }.forEach { it.read = true } }
        ctx.ok()
    }
    app.post("/api/inbox/threads/{slug}/reply") { ctx ->
        val b = ctx.jsonBody()
        ctx.send(locked {
            val user = ctx.user
            val msgs = thread(user, ctx.pathParam("slug"))
            val text = b.s("text").orEmpty()
            val images = (b["images"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            if (text.isBlank() && images.isEmpty()) fail(400, "empty reply")
            // The reply goes to the agent's pane; a thread whose pane is gone has no one to reply to.
            val p = panesOf(user).firstOrNull { it.id == msgs.firstNotNullOfOrNull { m -> m.paneId } }
            if (p == null && b.b("forwardText") != false) fail(409, "no_reply_target")
            val id = next().toLong()
            val paths = images.mapIndexed { i, img ->
                val ext = if (img.s("mime")?.endsWith("png") == true) "png" else "jpg"
                "/tmp/claude-bridge-images/inbox-$id-$i.$ext".also {
                    uploads[it] = StoredFile(it, it.substringAfterLast('/'), img.s("mime") ?: "image/jpeg", Base64.getDecoder().decode(img.s("base64").orEmpty()), user, null, null)
                }
            }.takeIf { it.isNotEmpty() }
            val m = InboxMsg(id, msgs.first().slug, msgs.first().display, p?.id, text, "out", paths)
            user.inbox += m
            if (p != null && b.b("forwardText") != false) deliver(p, UUID.randomUUID().toString(), text, paths, "\r")
            push(user, "inbox", "inbox-message", inboxJson(m))
            obj("ok" to true, "message" to inboxJson(m))
        })
    }
    app.delete("/api/inbox/threads/{slug}") { ctx ->
        locked { ctx.user.inbox.removeAll(thread(ctx.user, ctx.pathParam("slug"))) }
        ctx.ok()
    }
    sse(app, "/api/inbox/stream", "inbox") { _, _ -> }
    // An agent of a stand-in Mac writes to the user's inbox: the request body is the message.
    app.post("/admin/inbox") { ctx ->
        ctx.send(locked {
            val p = daemons.flatMap { it.panes }.firstOrNull { it.id == ctx.queryParam("paneId") } ?: fail(404, "pane not found")
            val m = InboxMsg(next().toLong(), p.slug, "${p.windowName} ${p.id}", p.id, ctx.body().ifBlank { fail(400, "empty message") }, "in", null)
            p.daemon.owner.inbox += m
            p.daemon.owner.archived -= m.slug
            push(p.daemon.owner, "inbox", "inbox-message", inboxJson(m))
            inboxJson(m)
        })
    }

    app.get("/api/notifications") { ctx ->
        ctx.send(locked {
            obj("notifications" to ctx.user.notifications.sortedByDescending { it.createdAtMs }.map {
                obj("id" to it.id, "title" to it.title, "body" to it.body, "kind" to it.kind, "createdAtMs" to it.createdAtMs, "read" to it.read, "payload" to it.payload)
            })
        })
    }
    app.post("/api/notifications/read") { ctx ->
        val b = ctx.jsonBody()
        locked { ctx.user.notifications.filter { b.b("all") == true || it.id == b.s("id") }.forEach { it.read = true } }
        ctx.ok()
    }
    app.post("/api/notifications/clear") { ctx ->
        val scope = ctx.jsonBody().s("scope")
        locked { ctx.user.notifications.removeIf { scope == "all" || it.read } }
        ctx.ok()
    }
    app.delete("/api/notifications/{id}") { ctx ->
        locked { if (!ctx.user.notifications.removeIf { it.id == ctx.pathParam("id") }) fail(404, "notification not found") }
        ctx.ok()
    }

    sse(app, "/api/files/inbox", "files") { s, _ ->
        files.values.filter { it.owner === s.user && now() - it.uploadedAtMs < 900_000L }.forEach { s.send("file-incoming", fileJson(it)) }
    }
    app.get("/api/files/{token}") { ctx ->
        val f = locked { files[ctx.pathParam("token")]?.takeIf { it.owner === ctx.user } } ?: fail(404, "file not found")
        ctx.header("Content-Disposition", "attachment; filename=\"${f.name}\"").contentType(f.mime).result(f.bytes)
    }
    // An agent of a stand-in Mac sends the user a file: the request body is the file.
    app.post("/admin/file") { ctx ->
        val bytes = ctx.bodyAsBytes()
        ctx.send(locked {
            val p = daemons.flatMap { it.panes }.firstOrNull { it.id == ctx.queryParam("paneId") } ?: fail(404, "pane not found")
            val user = p.daemon.owner
            val f = StoredFile(hex(16), ctx.queryParam("name") ?: "file", ctx.contentType()?.substringBefore(';') ?: "application/octet-stream",
                bytes, user, p.slug, "${p.windowName} ${p.id}")
            files[f.token] = f
            user.notifications += Notice("n-${next()}", f.name, "${f.agentDisplay} sent a file", "file",
                obj("token" to f.token, "filename" to f.name, "size" to f.bytes.size, "mimeType" to f.mime, "paneId" to p.id, "paneLabel" to p.windowName))
            push(user, "files", "file-incoming", fileJson(f))
            obj("token" to f.token)
        })
    }
    // The relay notifies an account: a pane's agent finished a task (paneId=…), or a system notice (login=…).
    app.post("/admin/notification") { ctx ->
        ctx.send(locked {
            val p = ctx.queryParam("paneId")?.let { id -> daemons.flatMap { it.panes }.firstOrNull { it.id == id } ?: fail(404, "pane not found") }
            val user = p?.daemon?.owner ?: users.firstOrNull { it.login.equals(ctx.queryParam("login"), true) } ?: fail(404, "name the account (login=…) or a pane (paneId=…)")
            val n = Notice("n-${next()}", ctx.queryParam("title") ?: fail(400, "give the notification a title"), ctx.body(),
                ctx.queryParam("kind") ?: fail(400, "give the notification a kind"), p?.let { obj("paneId" to it.id, "paneLabel" to it.windowName) })
            user.notifications += n
            obj("id" to n.id, "login" to user.login, "kind" to n.kind)
        })
    }
}

private fun thread(user: User, slug: String) = user.inbox.filter { it.slug == slug }.ifEmpty { fail(404, "thread not found") }

private fun inboxJson(m: InboxMsg) = obj(
    "id" to m.id, "body" to m.body, "kind" to "message", "createdAtMs" to m.createdAtMs, "direction" to m.direction,
    "agentSlug" to m.slug, "agentDisplay" to m.display, "imagePaths" to m.imagePaths,
)

private fun fileJson(f: StoredFile) = obj(
    "token" to f.token, "filename" to f.name, "mimeType" to f.mime, "size" to f.bytes.size, "uploadedAtMs" to f.uploadedAtMs,
    "agentSlug" to f.agentSlug, "agentDisplay" to f.agentDisplay,
)
