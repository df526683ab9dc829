package com.selderel.termio.stubs.relay

import io.javalin.Javalin
import io.javalin.http.Context
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.util.Base64

// The task board: tasks the user creates or assigns to a crew pane; a crew pane (or the agent
// standing in for it, POST /admin/task-done) finishes them, and the user verifies or reopens them.

fun Relay.taskRoutes(app: Javalin) {
    app.get("/api/tasks") { ctx ->
        ctx.send(locked { ctx.user.tasks.let { obj("tasks" to it.map(::taskJson), "meta" to obj("total" to it.size, "limit" to 100, "truncated" to false)) } })
    }
    app.post("/api/tasks") { ctx ->
        val b = ctx.jsonBody()
        ctx.send(locked {
            val title = b.s("title")?.trim().orEmpty().ifEmpty { fail(400, "Give the task a title") }
            val task = Task("t-${next()}", title, b.s("agentTeam").orEmpty(), b.s("priority"), b.strings("tags"), ctx.user.login)
            ctx.user.tasks += task
            taskEvent(task, "created", ctx.user.login, null)
            taskJson(task)
        })
    }
    app.get("/api/tasks/{id}") { ctx -> ctx.send(locked { obj("tasks" to listOf(taskJson(task(ctx)))) }) }
    app.get("/api/tasks/{id}/events") { ctx -> ctx.send(locked { obj("events" to task(ctx).events) }) }
    app.patch("/api/tasks/{id}") { ctx ->
        val b = ctx.jsonBody()
        ctx.send(locked {
            val task = task(ctx)
            when (b.s("action")) {
                "verify" -> {
                    if (task.status != "worker_done") fail(409, "Only a finished task can be verified")
                    task.status = "verified"
                    taskEvent(task, "verified", ctx.user.login, null)
                }
                "reopen" -> {
                    task.status = "needs_fix"
                    task.note = b.s("note")
                    (b["images"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().forEach { img ->
                        val path = "/tmp/termio-task-images/${task.id}-${task.images.size}.${img.s("ext") ?: "jpg"}"
                        uploads[path] = StoredFile(path, path.substringAfterLast('/'), "image/${img.s("ext") ?: "jpeg"}", Base64.getDecoder().decode(img.s("base64").orEmpty()), ctx.user, null, null)
                        task.images += path
                    }
                    taskEvent(task, "reopened", ctx.user.login, task.note)
                }
                else -> fail(400, "unknown task action")
            }
            task.updatedAtMs = now()
            taskJson(task)
        })
    }
    app.delete("/api/tasks/{id}") { ctx -> locked { ctx.user.tasks.remove(task(ctx)) }; ctx.ok() }
    app.post("/admin/task-done") { ctx ->
        ctx.send(locked {
            val task = users.flatMap { it.tasks }.firstOrNull { it.id == ctx.queryParam("id") } ?: fail(404, "task not found")
            finishTask(task, "worker")
            taskJson(task)
        })
    }
}

private fun Relay.task(ctx: Context) = ctx.user.tasks.firstOrNull { it.id == ctx.pathParam("id") } ?: fail(404, "task not found")

fun Relay.taskEvent(task: Task, type: String, actor: String, body: String?) {
    task.events += obj("id" to "e-${next()}", "taskId" to task.id, "eventType" to type, "actor" to actor, "body" to body, "createdAt" to iso(now()))
}

fun Relay.finishTask(task: Task, actor: String) {
    task.status = "worker_done"
    task.updatedAtMs = now()
    taskEvent(task, "worker_done", actor, null)
}

private fun taskJson(t: Task) = obj(
    "id" to t.id, "title" to t.title, "agentTeam" to t.agentTeam, "status" to t.status, "note" to t.note, "priority" to t.priority,
    "createdBy" to t.createdBy, "createdAt" to iso(t.createdAtMs), "updatedAt" to iso(t.updatedAtMs), "workingPane" to t.workingPane,
    "images" to t.images, "taskType" to "demand", "tags" to t.tags,
)
