package com.selderel.termio.stubs.relay

import io.javalin.Javalin
import io.javalin.http.Context
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

// Settings sync, feedback and export, connection checks, local servers (ports, tunnels, grants),
// the tmux source, routing config, and what the app only reports (telemetry, diagnostics, push tokens).

fun Relay.miscRoutes(app: Javalin) {
    app.post("/api/feedback") { ctx ->
        val b = ctx.jsonBody()
        log("feedback from ${ctx.user.login}: ${b.s("message")} (${(b["images"] as? JsonArray)?.size ?: 0} images)")
        ctx.ok()
    }
    app.get("/api/messages/export") { ctx ->
        ctx.send(locked {
            val since = ctx.queryParam("sinceMs")?.toLongOrNull() ?: 0
            obj("entries" to panesOf(ctx.user).flatMap { it.messages }.filter { it.createdAtMs > since }.sortedBy { it.createdAtMs }
                .take(ctx.intQuery("limit") ?: 1000).map(::remoteJson))
        })
    }
    app.get("/api/account/appearance") { ctx -> ctx.send(locked { obj("appearance" to ctx.user.appearance) }) }
    app.put("/api/account/appearance") { ctx -> val b = ctx.jsonBody(); locked { ctx.user.appearance = b }; ctx.ok() }
    app.get("/api/account/prefs") { ctx ->
        ctx.send(locked {
            val u = ctx.user
            obj("prefs" to obj("agentRoot" to u.prefs["agentRoot"], "projectOrder" to u.prefs["projectOrder"],
                "platforms" to u.fontSizes.mapValues { obj("terminalFontSize" to it.value) }))
        })
    }
    app.put("/api/account/prefs") { ctx ->
        val b = ctx.jsonBody()
        locked {
            val u = ctx.user
            b["agentRoot"]?.let { u.prefs["agentRoot"] = it }
            b["projectOrder"]?.let { u.prefs["projectOrder"] = it }
            b["terminalFontSize"]?.let { u.fontSizes[b.s("platform") ?: "android"] = it }
        }
        ctx.ok()
    }

    app.get("/api/connection/ping") { ctx -> ctx.ok("clientTs" to ctx.header("x-client-ts"), "serverTs" to now()) }
    app.post("/api/connection/pong") { ctx ->
        val rtt = (ctx.jsonBody()["rttMs"] as? JsonPrimitive)?.content?.toDoubleOrNull()
        locked { ctx.user.lastRttMs = rtt }
        ctx.ok()
    }
    app.get("/api/connection/health") { ctx ->
        ctx.send(locked {
            val u = ctx.user
            val d = daemonsOf(u).firstOrNull()
            obj("userId" to u.id, "sampledAtMs" to now(),
                "legA" to obj("connected" to true, "state" to "active", "rttMs" to u.lastRttMs, "lastSeenMs" to now(), "relayHost" to "127.0.0.1:$port"),
                "legB" to if (d == null) obj("connected" to false, "state" to "disconnected")
                else obj("connected" to true, "state" to "active", "lastSeenMs" to now(), "daemonId" to d.id, "machineName" to d.machineName))
        })
    }

    app.get("/api/daemons/{id}/ports") { ctx ->
        ctx.send(locked {
            val d = grantedDaemon(ctx.user, ctx.pathParam("id").toIntOrNull() ?: -1)
            // Pinned ports listen while the Mac listens on them; the other ports it listens on are discovered.
            val pinned = d.pinnedPorts.map { JsonObject(it + ("listening" to j(it.i("port") in d.listening))) }
            val discovered = d.listening.filterKeys { port -> d.pinnedPorts.none { it.i("port") == port } }.map { (port, process) ->
                obj("port" to port, "process" to process, "bindAddr" to host, "reachable" to true, "listening" to true, "origin" to "discovered")
            }
            obj("lanIp" to host, "ports" to pinned + discovered)
        })
    }
    app.post("/api/daemons/{id}/pin-port") { ctx ->
        val b = ctx.jsonBody()
        locked {
            val d = grantedDaemon(ctx.user, ctx.pathParam("id").toIntOrNull() ?: -1)
            val port = b.i("port") ?: fail(400, "which port?")
            d.pinnedPorts.removeIf { it.i("port") == port }
            d.pinnedPorts += obj("port" to port, "process" to (b.s("label") ?: "port $port"), "bindAddr" to host, "reachable" to true, "origin" to "pinned")
        }
        ctx.ok()
    }
    // The stand-in Mac starts listening on a port, as a dev server would.
    app.post("/admin/listen") { ctx ->
        locked {
            val port = ctx.intQuery("port") ?: fail(400, "which port?")
            adminDaemon(ctx).listening[port] = ctx.queryParam("process") ?: "port $port"
        }
        ctx.ok()
    }
    app.post("/api/tunnels") { ctx ->
        val b = ctx.jsonBody()
        ctx.send(locked {
            val d = grantedDaemon(ctx.user, b.i("daemonId"))
            val port = b.i("localPort") ?: fail(400, "which port?")
            val slug = "${d.id}-$port-${hex(3)}"
            obj("slug" to slug, "url" to "http://127.0.0.1:${this.port}/tunnel/$slug/", "expiresAt" to iso(now() + 3_600_000L)).also { ctx.user.tunnels += it }
        })
    }
    app.get("/api/tunnels") { ctx -> ctx.send(locked { j(ctx.user.tunnels) }) }
    app.delete("/api/tunnels/{slug}") { ctx ->
        locked { if (!ctx.user.tunnels.removeIf { it.s("slug") == ctx.pathParam("slug") }) fail(404, "tunnel not found") }
        ctx.ok()
    }
    // A tunnel's page: no Mac stands behind it here.
    app.get("/tunnel/{slug}/*") { ctx -> ctx.status(502).result("The relay stand-in has no Mac behind tunnel ${ctx.pathParam("slug")}.") }
    app.post("/api/grants/request") { ctx ->
        val id = ctx.jsonBody().i("daemonId")
        ctx.send(locked {
            val u = ctx.user
            val d = daemon(u, id)
            // A Mac that requires a grant holds the request until it is granted; any other grants it at once.
            if (!d.grantRequired) u.grants += d.id
            if (d.id !in u.grants) u.grantRequests.getOrPut(d.id) {
                val fingerprint = ctx.session().deviceId?.let { u.devices[it]?.fingerprint }
                log("grant request from ${u.login} for Mac ${d.id}; the Mac grants it with: curl -X POST 'http://$host:$port/admin/grant?daemonId=${d.id}'")
                obj("requestId" to "g-${next()}", "fingerprint" to fingerprint)
            }
            grantJson(u, d)
        })
    }
    app.get("/api/grants/status") { ctx -> ctx.send(locked { grantJson(ctx.user, daemon(ctx.user, ctx.intQuery("daemonId"))) }) }
    // The stand-in Mac: it requires a grant for its local servers, or grants the pending request.
    app.post("/admin/require-grant") { ctx -> locked { adminDaemon(ctx).grantRequired = true }; ctx.ok() }
    app.post("/admin/grant") { ctx ->
        locked {
            val d = adminDaemon(ctx)
            if (d.id !in d.owner.grantRequests) fail(404, "no grant request for Mac ${d.id}")
            d.owner.grants += d.id
            // A control frame tells the phone its access changed; the app then asks for its grant's status.
            push(d.owner, "pane-status", "access-status", accessJson(d.owner)) { it.paneId == null }
        }
        ctx.ok()
    }
    app.get("/api/tmux-source") { ctx ->
        ctx.send(locked {
            val d = daemon(ctx.user, ctx.intQuery("daemonId"))
            obj("ok" to true, "current" to d.tmuxSource, "candidates" to listOf(
                obj("value" to "termio", "label" to "Termio's tmux server", "sessionCount" to if (d.panes.isEmpty()) 0 else 1),
                obj("value" to "default", "label" to "Your default tmux server", "sessionCount" to 0)))
        })
    }
    app.post("/api/tmux-source") { ctx ->
        val b = ctx.jsonBody()
        ctx.send(locked {
            val d = daemon(ctx.user, b.i("daemonId"))
            val value = b.s("value")?.takeIf { it == "termio" || it == "default" } ?: fail(400, "unknown tmux source")
            d.tmuxSource = value
            obj("ok" to true, "current" to value, "applied" to "live", "fellBack" to false)
        })
    }
    app.get("/api/routing-config") { ctx ->
        val project = ctx.queryParam("project") ?: "*"
        // A project without its own config inherits the global one, stamp and all.
        val config = locked { ctx.user.routing[project] ?: ctx.user.routing["*"]?.let { JsonObject(it.jsonObject + ("project" to j(project))) } }
            ?: fail(404, "no routing config for this project")
        ctx.send(obj("config" to config))
    }
    app.put("/api/routing-config") { ctx ->
        // Stamped as saved, so the app tells a project's own config from the inherited one.
        val b = JsonObject(ctx.jsonBody() + ("updatedAt" to j(now() / 1000.0)))
        val project = ctx.queryParam("project") ?: "*"
        locked {
            // A project saved with no rules drops its own config: it inherits the global one again.
            if (project != "*" && (b["agents"] as? JsonObject).isNullOrEmpty()) ctx.user.routing.remove(project) else ctx.user.routing[project] = b
            push(ctx.user, "pane-status", "routing-config-updated", obj("project" to project, "config" to b)) { it.paneId == null }
        }
        ctx.ok()
    }

    app.post("/api/telemetry/events") { ctx -> ctx.ok() }
    app.post("/api/diagnostics") { ctx -> log("diagnostics from ${ctx.user.login}: ${ctx.body().take(200)}"); ctx.ok() }
    app.post("/api/device-token") { ctx ->
        val token = ctx.jsonBody().s("deviceToken") ?: fail(400, "no device token")
        locked { ctx.user.pushTokens += token }
        log("device token for ${ctx.user.login}: $token")
        ctx.ok()
    }
    // Where a real relay would send the account's pushes: the device tokens it registered.
    app.get("/admin/device-tokens") { ctx ->
        ctx.send(locked { j(users.firstOrNull { it.login.equals(ctx.queryParam("login"), true) }?.pushTokens?.toList().orEmpty()) })
    }
    // The builds published (latest first): the app takes the first of its channel.
    app.get("/downloads/releases.json") { ctx -> ctx.send(locked { j(releases.toList()) }) }
    app.post("/admin/release") { ctx ->
        locked {
            val build = ctx.intQuery("build") ?: fail(400, "which build?")
            releases.add(0, obj("channel" to (ctx.queryParam("channel") ?: "android"), "build" to build, "publishedAt" to iso(now())))
        }
        ctx.ok()
    }
}

/** A Mac an admin request names by its daemon id. */
private fun Relay.adminDaemon(ctx: Context): Daemon = daemons.firstOrNull { it.id == ctx.intQuery("daemonId") } ?: fail(404, "no such Mac")

/** The named Mac, once the account may reach its local servers: a Mac that requires a grant answers 403 grant_required until then. */
private fun Relay.grantedDaemon(user: User, id: Int?): Daemon {
    val d = daemon(user, id)
    if (d.grantRequired && d.id !in user.grants) fail(403, "grant_required", "daemonId" to d.id, "machineName" to d.machineName, "grant" to grantJson(user, d))
    return d
}

private fun grantJson(user: User, d: Daemon) = JsonObject(
    obj("status" to when (d.id) { in user.grants -> "granted"; in user.grantRequests -> "pending"; else -> "none" }) + user.grantRequests[d.id].orEmpty())
