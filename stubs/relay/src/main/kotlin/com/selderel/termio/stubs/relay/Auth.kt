package com.selderel.termio.stubs.relay

import io.javalin.Javalin
import io.javalin.http.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.security.MessageDigest
import java.util.Base64

// Accounts, sign-in, devices, bootstrap and flags, trial and entitlement, plans.

private const val DAY = 24L * 60 * 60 * 1000
private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

fun Relay.authRoutes(app: Javalin) {
    app.post("/api/auth/register-public") { ctx ->
        val b = ctx.jsonBody()
        val email = b.s("email")?.trim().orEmpty()
        if (!EMAIL.matches(email)) fail(400, "Enter a valid email address")
        checkNewPassword(b)
        ctx.send(locked {
            if (userByEmail(email) != null) fail(409, "An account with this email already exists")
            signIn(newUser(null, email, b.s("password"), null), b, registered = true)
        })
    }
    app.post("/api/auth/register") { ctx ->
        val b = ctx.jsonBody()
        val username = b.s("username")?.trim().orEmpty()
        // The stand-in keeps no invite list: any invite code that is given is taken.
        if (b.s("invite_code").isNullOrBlank()) fail(400, "An invite code is required")
        if (username.isEmpty()) fail(400, "Choose a username")
        checkNewPassword(b)
        ctx.send(locked {
            if (users.any { it.username.equals(username, true) }) fail(409, "This username is taken")
            b.s("email")?.let { if (userByEmail(it) != null) fail(409, "An account with this email already exists") }
            signIn(newUser(username, b.s("email"), b.s("password"), b.s("display_name")), b, registered = true)
        })
    }
    app.post("/api/auth/login") { ctx ->
        val b = ctx.jsonBody()
        val name = b.s("username")?.trim().orEmpty()
        ctx.send(locked {
            val user = users.firstOrNull { it.username.equals(name, true) || it.email.equals(name, true) }
            if (user == null || user.password == null || user.password != b.s("password")) fail(401, "Wrong username or password")
            signIn(user, b)
        })
    }
    app.post("/api/auth/google") { ctx ->
        val b = ctx.jsonBody()
        // The ID token is header.payload.signature; the payload (base64url JSON) names the account.
        val claims = runCatching {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(b.s("id_token")!!.split(".")[1]))).jsonObject
        }.getOrNull() ?: fail(400, "The Google ID token can't be read")
        val email = claims.s("email") ?: fail(400, "The Google ID token carries no email")
        ctx.send(locked {
            val existing = userByEmail(email)
            signIn(existing ?: newUser(null, email, null, claims.s("name")), b, registered = existing == null)
        })
    }
    app.post("/api/auth/email-code/request") { ctx -> mailCode(ctx, "login", "sign-in code") }
    app.post("/api/auth/email-code/confirm") { ctx ->
        val b = ctx.jsonBody()
        ctx.send(locked { signIn(takeMailCode("login", b), b) })
    }
    app.post("/api/auth/password-reset/request") { ctx -> mailCode(ctx, "reset", "password reset code") }
    app.post("/api/auth/password-reset/confirm") { ctx ->
        val b = ctx.jsonBody()
        checkNewPassword(b)
        locked { takeMailCode("reset", b).password = b.s("password") }
        ctx.ok()
    }
    app.post("/api/auth/password") { ctx ->
        val b = ctx.jsonBody()
        checkNewPassword(b)
        locked {
            val user = ctx.user
            // The current password is checked when sent: after a sign-in by emailed code the app sends none.
            if (user.password != null && b["current_password"] != null && b.s("current_password") != user.password) fail(400, "The current password is wrong")
            user.password = b.s("password")
        }
        ctx.ok()
    }
    app.get("/api/auth/me") { ctx ->
        val s = ctx.session()
        ctx.send(locked {
            obj("id" to s.user.id, "username" to s.user.username, "login" to s.user.login, "email" to s.user.email,
                "display_name" to s.user.displayName, "deviceStatus" to s.deviceId?.let { s.user.devices[it]?.status })
        })
    }
    app.post("/api/auth/logout") { ctx -> locked { sessions.remove(ctx.session().token) }; ctx.ok() }
    app.delete("/api/account") { ctx ->
        locked {
            val user = ctx.user
            daemonsOf(user).forEach { removeDaemon(it) }
            users.remove(user)
            sessions.values.removeIf { it.user === user }
            files.values.removeIf { it.owner === user }
            streams.filter { it.user === user }.forEach { runCatching { it.client.close() } }
            log("account ${user.login} deleted")
        }
        ctx.ok()
    }

    app.get("/api/devices") { ctx ->
        ctx.send(locked { obj("devices" to ctx.user.devices.values.map(::deviceJson)) })
    }
    app.post("/api/devices/{id}/revoke") { ctx ->
        locked { (ctx.user.devices[ctx.pathParam("id")] ?: fail(404, "device not found")).status = "revoked" }
        ctx.ok()
    }
    app.get("/api/devices/status") { ctx -> ctx.send(locked { approvalJson(ctx.session()) }) }
    app.post("/api/devices/enroll") { ctx ->
        val b = ctx.jsonBody()
        ctx.send(locked {
            if (b.s("deviceId") != null) enroll(ctx.user, b)
            approvalJson(ctx.session())
        })
    }
    app.post("/api/devices/recovery/request") { ctx ->
        locked {
            val user = ctx.user
            user.recoveryCode = digits(6)
            user.recoveryConfirmed = false
            mail(user, "device recovery code", user.recoveryCode!!)
        }
        ctx.ok()
    }
    app.post("/api/devices/recovery/confirm") { ctx ->
        val code = ctx.jsonBody().s("code")?.trim()
        locked {
            val user = ctx.user
            if (user.recoveryCode == null || code != user.recoveryCode) fail(400, "The recovery code is wrong")
            user.recoveryConfirmed = true
            // The device may complete its recovery once the hold (--recovery-hold-seconds) is over.
            user.recoveryReadyAtMs = now() + recoveryHoldMs
            ctx.ok("readyAt" to user.recoveryReadyAtMs)
        }
    }
    app.post("/api/devices/recovery/complete") { ctx ->
        locked {
            val s = ctx.session()
            if (!s.user.recoveryConfirmed) fail(409, "Confirm the recovery code first")
            if (now() < s.user.recoveryReadyAtMs) fail(409, "The recovery hold is not over", "readyAt" to s.user.recoveryReadyAtMs)
            s.deviceId?.let { s.user.devices[it] }?.let(::approve)
            s.user.recoveryCode = null
            s.user.recoveryConfirmed = false
        }
        ctx.ok()
    }
    // The app approves nothing here: the account's other device or Mac approves (/admin/approve-device).
    app.post("/api/devices/pairing/approve") { _ -> fail(404, "No pending pairing request") }

    app.get("/api/bootstrap") { ctx ->
        ctx.send(locked { daemonsOf(ctx.user).let { obj("isPro" to paidActive(ctx.user), "hasPairedDaemon" to it.isNotEmpty(), "daemonCount" to it.size) } })
    }
    app.get("/api/feature-flags") { ctx -> ctx.send(locked { obj("flags" to featureFlags) }) }
    app.get("/api/me/entitlement") { ctx -> ctx.send(locked { entitlement(ctx.session()) }) }
    app.post("/api/me/entitlement/notice-seen") { ctx ->
        val notice = ctx.jsonBody().s("notice")
        ctx.send(locked { notice?.let { ctx.user.seenNotices += it }; entitlement(ctx.session()) })
    }
    app.get("/api/subscription/me") { ctx ->
        ctx.send(locked { subscriptionJson(ctx.user) })
    }
    app.get("/api/plans") { ctx -> ctx.send(plans(ctx.queryParam("lang") ?: "en")) }
    app.post("/api/iap/verify") { _ -> fail(400, "Purchases are not available on this relay") }
    app.post("/api/payment/stripe/mobile-intent") { _ -> fail(400, "Purchases are not available on this relay") }

    // The account's devices enroll as pending from now on (?off=true: approved at once again).
    app.post("/admin/hold-devices") { ctx ->
        locked { admin(ctx).holdDevices = ctx.queryParam("off") != "true" }
        ctx.ok()
    }
    // The account's approved device or Mac approves its pending devices (?deny=true: declines them).
    app.post("/admin/approve-device") { ctx ->
        ctx.send(locked {
            val user = admin(ctx)
            val pending = user.devices.values.filter { it.status == "pending" }
            if (pending.isEmpty()) fail(404, "No device of ${user.login} is pending")
            if (readiness(user) != "ready") fail(409, "No approved device or Mac of ${user.login} can approve")
            val deny = ctx.queryParam("deny") == "true"
            pending.forEach { if (deny) it.status = "denied" else approve(it) }
            obj("devices" to pending.map(::deviceJson))
        })
    }
    // What a real relay would have mailed to the account, oldest first.
    app.get("/admin/mail") { ctx -> ctx.send(locked { j(admin(ctx).mails) }) }
    // The account's trial started N days ago.
    app.post("/admin/trial") { ctx ->
        ctx.send(locked {
            val user = admin(ctx)
            user.trialStartedAtMs = now() - (ctx.intQuery("startedDaysAgo") ?: fail(400, "startedDaysAgo=N")) * DAY
            obj("startedAt" to iso(user.trialStartedAtMs), "endsAt" to iso(trialEndsAt(user)))
        })
    }
    // The account pays for a plan (tier) that ends in N days; a negative N: it lapsed N days ago.
    app.post("/admin/plan") { ctx ->
        ctx.send(locked {
            val user = admin(ctx)
            user.paidTier = ctx.queryParam("tier") ?: "pro"
            user.paidUntilMs = now() + (ctx.intQuery("endsInDays") ?: fail(400, "endsInDays=N")) * DAY
            subscriptionJson(user)
        })
    }
    // Turns a feature flag on or off for every account (android_play_billing: the paywall offers Google Play).
    app.post("/admin/feature-flag") { ctx ->
        val name = ctx.queryParam("name") ?: fail(400, "name=FLAG")
        ctx.send(locked { featureFlags[name] = ctx.queryParam("on") != "false"; obj("flags" to featureFlags) })
    }
}

/** The account an admin request names by ?login= (its username or email). */
private fun Relay.admin(ctx: Context): User =
    users.firstOrNull { it.login.equals(ctx.queryParam("login"), true) || it.email.equals(ctx.queryParam("login"), true) }
        ?: fail(404, "No account ${ctx.queryParam("login")}")

fun Relay.paidActive(user: User) = user.paidUntilMs?.let { now() < it } == true

/** Pro features: while the trial runs or a paid plan is active. */
fun Relay.proActive(user: User) = trialActive(user) || paidActive(user)

private fun Relay.subscriptionJson(user: User): JsonObject {
    val tier = user.paidTier ?: "free"
    val status = when { user.paidUntilMs == null -> "none"; paidActive(user) -> "active"; else -> "expired" }
    return obj("plan" to tier, "status" to status, "tier" to if (paidActive(user)) tier else "free", "payments_count" to if (user.paidUntilMs == null) 0 else 1,
        "currentPeriodEnd" to user.paidUntilMs?.let(::iso))
}

/** Who can approve the account's pending devices: an approved device or a paired Mac, else nobody (recovery). */
private fun Relay.readiness(user: User) =
    if (user.devices.values.any { it.status == "approved" } || daemonsOf(user).isNotEmpty()) "ready" else "recovery_required"

fun Relay.trialEndsAt(user: User) = user.trialStartedAtMs + trialDays * DAY
fun Relay.trialActive(user: User) = now() < trialEndsAt(user)

private fun Relay.userByEmail(email: String) = users.firstOrNull { it.email.equals(email.trim(), true) }

private fun Relay.newUser(username: String?, email: String?, password: String?, displayName: String?): User =
    User(next(), username, email?.trim(), password, displayName).also { users += it; log("account ${it.login} created") }

private fun checkNewPassword(b: JsonObject) {
    val password = b.s("password").orEmpty()
    if (password.length < 8) fail(400, "Password must be at least 8 characters")
    if (password != b.s("confirm_password")) fail(400, "Passwords don't match")
}

/** Issues a bearer token for [user] on the device the body names, enrolling that device. */
private fun Relay.signIn(user: User, body: JsonObject, registered: Boolean = false): JsonObject {
    val device = body.s("deviceId")?.let { enroll(user, body) }
    val token = hex(32)
    sessions[token] = Session(token, user, device?.id)
    return obj(
        "token" to token,
        "user" to obj("id" to user.id, "username" to user.username, "email" to user.email, "display_name" to user.displayName),
        "registered" to registered,
        "deviceStatus" to device?.let { approvalJson(user, it) },
    )
}

/**
 * Enrollment is approved at once, also for a device that was revoked before; while the account holds
 * its devices (/admin/hold-devices) a new or unapproved device stays pending instead.
 */
private fun enroll(user: User, b: JsonObject): Device {
    val id = b.s("deviceId")!!
    val key = b.s("pairingPublicKey") ?: id
    val fingerprint = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).take(8).joinToString("") { "%02X".format(it) }
    var new = false
    val device = user.devices.getOrPut(id) {
        new = true
        Device(id, b.s("platform") ?: "android", b.s("deviceName"), b.s("appVersion"), b.s("appBuild"), fingerprint)
    }
    if (user.holdDevices && (new || device.status != "approved")) device.status = "pending"
    else if (device.status != "approved") approve(device)
    return device
}

private fun approve(device: Device) {
    device.approvedAtMs = now()
    device.status = "approved"
}

private fun Relay.approvalJson(s: Session) = approvalJson(s.user, s.deviceId?.let { s.user.devices[it] })

private fun Relay.approvalJson(user: User, device: Device?): JsonObject = obj(
    "status" to (device?.status ?: "approved"), "fingerprint" to device?.fingerprint, "requestedAt" to device?.createdAtMs,
    "approverReadiness" to if (device?.status == "pending") readiness(user) else null,
)

private fun deviceJson(d: Device) = obj(
    "deviceId" to d.id, "fingerprint" to d.fingerprint, "kind" to "phone", "platform" to d.platform, "deviceName" to d.name,
    "appVersion" to d.appVersion, "appBuild" to d.appBuild, "status" to d.status, "createdAt" to iso(d.createdAtMs), "lastSeenAt" to iso(d.lastSeenMs),
)

/** Prints the code a real relay would mail. */
private fun Relay.mail(user: User, what: String, code: String) {
    user.mails += obj("what" to what, "code" to code, "sentAt" to iso(now()))
    log("mail to ${user.email ?: user.login}: your $what is $code")
}

private fun Relay.mailCode(ctx: Context, purpose: String, what: String) {
    val email = ctx.jsonBody().s("email")?.trim().orEmpty()
    locked {
        val user = userByEmail(email) ?: fail(404, "No account uses this email")
        val code = digits(6)
        mailCodes["$purpose:${email.lowercase()}"] = code
        mail(user, what, code)
    }
    ctx.ok()
}

private fun Relay.takeMailCode(purpose: String, b: JsonObject): User {
    val email = b.s("email")?.trim().orEmpty()
    val key = "$purpose:${email.lowercase()}"
    if (mailCodes[key] == null || mailCodes[key] != b.s("code")?.trim()) fail(400, "invalid-or-expired")
    mailCodes.remove(key)
    return userByEmail(email) ?: fail(404, "No account uses this email")
}

/**
 * The account's trial and plan as they stand now: the trial runs from account creation (or
 * /admin/trial) for trialDays days; a paid plan (/admin/plan) runs until its end.
 */
fun Relay.entitlement(s: Session): JsonObject {
    val user = s.user
    val active = trialActive(user)
    val paid = paidActive(user)
    val tier = if (paid) user.paidTier!! else if (active) "pro" else "free"
    val daysLeft = maxOf(0L, (trialEndsAt(user) - now() + DAY - 1) / DAY).toInt()
    val phase = if (!active) "expired" else when (daysLeft) { 1 -> "last_day"; 2 -> "two_days_left"; else -> "started" }
    val notice = when (phase) { "started" -> "start"; "expired" -> "ended"; else -> phase }.takeIf { it !in user.seenNotices }
    // The plan covers one phone, the one approved first; a later phone may take its place.
    val phones = user.devices.values.filter { it.status == "approved" }.sortedBy { it.approvedAtMs }
    val device = s.deviceId?.let { user.devices[it] }
    val blocked = device != null && device in phones && device !== phones.first()
    return obj(
        "schemaVersion" to 1,
        "state" to if (paid) "paid" else if (active) "trial" else "free",
        "surface" to "phone",
        "tier" to tier,
        "tierName" to tier.replaceFirstChar { it.uppercase() },
        "paidTier" to if (paid) tier else "free",
        "subscription" to subscriptionJson(user),
        "trial" to obj(
            "state" to if (active) "active" else "ended", "phase" to phase, "available" to false, "tier" to "pro", "tierName" to "Pro",
            "days" to trialDays, "startedAt" to iso(user.trialStartedAtMs), "endsAt" to iso(trialEndsAt(user)), "daysLeft" to daysLeft,
            "origin" to "signup", "cardRequired" to false, "seenStartNotice" to ("start" in user.seenNotices), "pendingNotice" to notice,
        ),
        "trialNotice" to notice?.let { obj("notice" to it) },
        "devices" to obj(
            "phones" to obj("used" to phones.size), "macs" to obj("used" to daemonsOf(user).size),
            "phoneList" to phones.map { obj("deviceId" to it.id, "platform" to it.platform, "name" to it.name, "approvedAt" to iso(it.createdAtMs), "withinPlan" to (it === phones.first()), "isThisDevice" to (it === device)) },
        ),
        "thisDevice" to device?.let { obj("deviceId" to it.id, "platform" to it.platform, "withinPlan" to !blocked) },
        "remoteAgentTeam" to obj("allowed" to proActive(user), "requiredTier" to "pro"),
        "presentation" to if (blocked) obj(
            "surface" to "phone", "severity" to "blocking", "kind" to "gate",
            "title" to "Your plan covers one phone",
            "body" to "${phones.first().name ?: "Another phone"} is the phone in your plan. Use this phone instead, or sign out.",
            "primary" to obj("action" to "use-this-phone", "label" to "Use this phone"),
            "secondary" to listOf(obj("action" to "sign-out", "label" to "Sign out")),
        ) else if (paid) obj("surface" to "phone", "kind" to "none")
        else if (active) trialNoticePresentation(user, phase, notice, daysLeft)
        else if (user.paidUntilMs != null) obj(
            // A lapsed paid plan: a notice above the tabs, while access (accessJson) shuts the workspace behind the renew gate.
            "surface" to "phone", "severity" to "warning", "kind" to "banner",
            "title" to "Your ${user.paidTier!!.replaceFirstChar { it.uppercase() }} plan has ended",
            "body" to "It ended on ${iso(user.paidUntilMs!!).take(10)}. Renew to keep using Termio on this phone.",
            "primary" to obj("action" to "upgrade", "label" to "Renew"),
        ) else obj(
            "surface" to "phone", "severity" to "blocking", "kind" to "gate",
            "title" to "Your trial has ended",
            "body" to "Your $trialDays-day Pro trial is over. Choose a plan to keep using Termio on this phone.",
            "primary" to obj("action" to "upgrade", "label" to "See plans"),
            "secondary" to listOf(obj("action" to "sign-out", "label" to "Sign out")),
        ),
    )
}

/** An active trial's notice, while it is unseen: the start (on the trial's first day), two days left, the last day. */
private fun Relay.trialNoticePresentation(user: User, phase: String, notice: String?, daysLeft: Int): JsonObject = when {
    notice == "start" && now() < user.trialStartedAtMs + DAY -> obj(
        "surface" to "phone", "severity" to "info", "kind" to "banner",
        "title" to "Your $trialDays-day Pro trial has started",
        "body" to "It ends on ${iso(trialEndsAt(user)).take(10)}.",
        "primary" to obj("action" to "dismiss", "label" to "OK"),
    )
    notice != null && notice != "start" -> obj(
        "surface" to "phone", "severity" to "warning", "kind" to "banner",
        "title" to if (phase == "last_day") "Last day of your Pro trial" else "$daysLeft days left in your Pro trial",
        "body" to "Your trial ends on ${iso(trialEndsAt(user)).take(10)}. Choose a plan to keep Pro.",
        "primary" to obj("action" to "upgrade", "label" to "See plans"),
    )
    else -> obj("surface" to "phone", "kind" to "none")
}

/** The plan table: what the stand-in tells apart is the trial and agent teams, which need Pro. */
private fun Relay.plans(lang: String) = obj(
    "schemaVersion" to 1,
    "language" to lang,
    "tiers" to listOf(obj("id" to "free", "name" to "Free"), obj("id" to "pro", "name" to "Pro"), obj("id" to "max", "name" to "Max")),
    "scopes" to listOf(obj("id" to "phone", "label" to "On your phone")),
    "rows" to listOf(
        obj("key" to "terminal", "scope" to "phone", "label" to "Terminal panes",
            "cells" to obj("free" to obj("kind" to "included", "text" to "Included"), "pro" to obj("kind" to "included", "text" to "Included"), "max" to obj("kind" to "included", "text" to "Included"))),
        obj("key" to "agent_teams", "scope" to "phone", "label" to "Agent teams",
            "cells" to obj("free" to obj("kind" to "not_included", "text" to "—"), "pro" to obj("kind" to "included", "text" to "Included"), "max" to obj("kind" to "included", "text" to "Included"))),
    ),
    "trial" to obj("days" to trialDays, "tier" to "pro", "tierName" to "Pro", "cardRequired" to false,
        "headline" to "Try Pro free for $trialDays days", "detail" to "The trial starts when you create your account."),
)
