package com.selderel.termio.stubs.relay

import io.javalin.Javalin
import io.javalin.http.Context
import kotlinx.serialization.json.JsonObject
import java.util.UUID

// Crews (agent teams): a manager pane and coworker panes in one window of a stand-in Mac, and the
// sessions board that lists every pane with its crew role.

fun Relay.crewRoutes(app: Javalin) {
    app.get("/api/sessions") { ctx -> ctx.send(locked { sessionsBoard(ctx.user, ctx.intQuery("daemonId")) }) }
    sse(app, "/api/sessions/stream", "sessions") { s, _ -> s.send("sessions-board", sessionsBoard(s.user, s.daemonId)) }
    app.get("/api/crew/model-catalog") { ctx ->
        // The agents the stand-in Mac runs, with the models each takes.
        ctx.send(obj("models" to obj(
            "claude" to listOf("default" to "Default", "opus" to "Opus", "sonnet" to "Sonnet", "haiku" to "Haiku").map { obj("value" to it.first, "label" to it.second) },
            "codex" to listOf(obj("value" to "default", "label" to "Default")),
        )))
    }
    crew(app, "/api/crew/create") { ctx, b ->
        val user = ctx.user
        if (!proActive(user)) return@crew obj("ok" to false, "error" to "Agent teams need Termio Pro", "requiredTier" to "pro")
        val project = b.s("project")?.trim().orEmpty().ifEmpty { fail(400, "Name the team", "ok" to false) }
        val d = daemon(user, b.i("daemonId"))
        if (crews.any { it.daemon === d && it.project == project }) fail(409, "A team named $project exists", "ok" to false)
        val crew = Crew("crew-${next()}", project, d).also { it.managerModel = b.s("model"); crews += it }
        val agent = command(b.s("agent") ?: "claude")
        val manager = newPane(d, agent, windowName = project, cwd = b.s("agentRoot")?.substringAfterLast('/') ?: project, model = b.s("model"))
        val members = listOf(manager) + (1..(b.i("size") ?: 1)).map { newPane(d, agent, windowId = manager.windowId, model = b.s("model")) }
        members.forEach { it.crew = crew; it.role = if (it === manager) "manager" else "coworker" }
        b.s("task")?.let { manager.task = it; deliver(manager, UUID.randomUUID().toString(), it, null, "\r") }
        panesChanged(user)
        obj("ok" to true, "crewId" to crew.id, "panes" to members.map { it.id })
    }
    crew(app, "/api/crew/bind") { ctx, b ->
        val manager = pane(ctx.user, b.s("managerPaneId"))
        val project = b.s("project")?.trim().orEmpty().ifEmpty { fail(400, "Name the team", "ok" to false) }
        val crew = Crew("crew-${next()}", project, manager.daemon).also { crews += it }
        manager.crew = crew; manager.role = "manager"
        // The members join the manager's window, as in the crews /api/crew/create makes.
        b.strings("memberPaneIds").map { pane(ctx.user, it) }.forEach {
            if (it.windowId != manager.windowId) {
                it.paneIndex = manager.daemon.panes.count { m -> m.windowId == manager.windowId }
                it.windowId = manager.windowId; it.windowIndex = manager.windowIndex; it.windowName = manager.windowName
            }
            it.crew = crew; it.role = "coworker"
        }
        panesChanged(ctx.user)
        obj("ok" to true, "crewId" to crew.id)
    }
    crew(app, "/api/crew/rename") { ctx, b ->
        crewById(ctx, b.s("crewId")).displayName = b.s("displayName")
        panesChanged(ctx.user)
        obj("ok" to true)
    }
    crew(app, "/api/crew/assign") { ctx, b ->
        val p = pane(ctx.user, b.s("paneId"))
        val text = b.s("task")?.trim().orEmpty().ifEmpty { fail(400, "Describe the task", "ok" to false) }
        // The board task of that title (or a new one) is now in progress in this pane.
        val task = ctx.user.tasks.firstOrNull { it.title == text && it.status in setOf("new", "needs_fix") }
            ?: Task("t-${next()}", text, p.crew?.project ?: p.cwd, null, emptyList(), ctx.user.login).also { ctx.user.tasks += it; taskEvent(it, "created", ctx.user.login, null) }
        task.status = "in_progress"
        task.workingPane = p.id
        task.updatedAtMs = now()
        taskEvent(task, "dispatched", p.role ?: "you", "Assigned to ${p.id}")
        p.task = text
        deliver(p, UUID.randomUUID().toString(), text, null, "\r")
        obj("ok" to true, "state" to "assigned")
    }
    crew(app, "/api/crew/complete") { ctx, b ->
        val p = pane(ctx.user, b.s("paneId"))
        ctx.user.tasks.filter { it.workingPane == p.id && it.status == "in_progress" }.forEach { finishTask(it, p.role ?: "worker") }
        p.task = null
        panesChanged(ctx.user)
        obj("ok" to true)
    }
    crew(app, "/api/crew/add-coworker") { ctx, b ->
        val crew = crewById(ctx, b.s("crewId"))
        val manager = crew.daemon.panes.firstOrNull { it.crew === crew } ?: fail(404, "This team has no panes left", "ok" to false)
        val count = b.i("count") ?: 1
        val added = (1..count).map { newPane(crew.daemon, command(b.s("agent") ?: manager.cmd), windowId = manager.windowId, model = b.s("model") ?: manager.model) }
        added.forEach { it.crew = crew; it.role = "coworker" }
        panesChanged(ctx.user)
        obj("ok" to true, "paneIds" to added.map { it.id }, "spawnedCount" to added.size, "requestedCount" to count)
    }
    crew(app, "/api/crew/remove-member") { ctx, b ->
        // The member leaves the team with its pane, which is closed.
        val p = pane(ctx.user, b.s("paneId")).takeIf { it.crew?.project == b.s("project") } ?: fail(404, "Not a member of this team", "ok" to false)
        removePane(p)
        panesChanged(ctx.user)
        obj("ok" to true)
    }
    crew(app, "/api/crew/disband") { ctx, b ->
        val crew = crewByProject(ctx, b.s("project"))
        crew.daemon.panes.filter { it.crew === crew }.forEach { it.crew = null; it.role = null }
        crews.remove(crew)
        panesChanged(ctx.user)
        obj("ok" to true)
    }
    crew(app, "/api/crew/set-model") { ctx, b ->
        val p = pane(ctx.user, b.s("paneId"))
        p.model = b.s("model")
        if (p.role == "manager") p.crew?.managerModel = p.model
        panesChanged(ctx.user)
        obj("ok" to true)
    }
    crew(app, "/api/crew/reprime") { ctx, b -> obj("ok" to true, "crewId" to crewByProject(ctx, b.s("project")).id) }
    crew(app, "/api/crew/restore-manager") { ctx, b ->
        // A team whose manager pane is gone gets a new one in its window.
        val crew = crewByProject(ctx, b.s("project"))
        val panes = crew.daemon.panes.filter { it.crew === crew }
        if (panes.none { it.role == "manager" }) {
            val m = newPane(crew.daemon, panes.firstOrNull()?.cmd ?: "claude", windowId = panes.firstOrNull()?.windowId, windowName = crew.project, cwd = crew.project, model = crew.managerModel)
            m.crew = crew; m.role = "manager"
            panesChanged(ctx.user)
        }
        obj("ok" to true, "crewId" to crew.id)
    }
}

private fun Relay.crew(app: Javalin, path: String, handle: (Context, JsonObject) -> JsonObject) {
    app.post(path) { ctx -> val b = ctx.jsonBody(); ctx.send(locked { handle(ctx, b) }) }
}

private fun Relay.crewById(ctx: Context, id: String?) =
    crews.firstOrNull { it.id == id && it.daemon.owner === ctx.user } ?: fail(404, "No such team", "ok" to false)

private fun Relay.crewByProject(ctx: Context, project: String?) =
    crews.firstOrNull { it.project == project && it.daemon.owner === ctx.user } ?: fail(404, "No such team", "ok" to false)

fun Relay.sessionsBoard(user: User, daemonId: Int?) = obj(
    "updatedAt" to now(),
    "board" to panesOf(user, daemonId).map { p ->
        obj("paneId" to p.id, "addr" to "main:${p.windowIndex}.${p.paneIndex}", "agent" to p.cmd, "agentKind" to if (p.cmd == "zsh") "shell" else p.cmd,
            "project" to (p.crew?.project ?: p.cwd), "status" to p.state, "role" to p.role, "crewId" to p.crew?.id,
            "crewDisplayName" to p.crew?.displayName, "crewCreatedAt" to p.crew?.createdAtMs, "managerModel" to p.crew?.managerModel,
            "task" to p.task, "model" to p.model, "topic" to p.topic, "windowName" to p.windowName, "windowId" to p.windowId,
            "windowKind" to p.windowKind, "groupCreatedAt" to p.groupCreatedAt, "lastActivityAt" to p.lastActivityMs, "daemonId" to p.daemon.id)
    },
)
