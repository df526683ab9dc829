package com.selderel.termio

import android.content.ClipboardManager
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selderel.termio.host.RelayStandIn
import com.selderel.termio.host.FcmHost
import com.selderel.termio.host.Screen
import com.selderel.termio.store.MessageStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/**
 * The live jobs, through MainActivity against the relay stand-in on a free loopback port. The test
 * plays the Mac and its agents through the stand-in's admin requests, and reads back what the app
 * wrote through the relay's own API.
 */
@RunWith(RobolectricTestRunner::class)
class LiveJobsTest {
    @get:Rule val relay = RelayStandIn()
    private lateinit var screen: Screen
    private lateinit var app: ActivityScenario<MainActivity>
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private val email = "ada@example.com"
    private val password = "correct-horse"

    @Before
    fun start() {
        // The first-run setup checklist has been seen, as after the app's first start.
        context.getSharedPreferences("termio_terminal", Context.MODE_PRIVATE)
            .edit().putBoolean("claudeBridge.onboardingComplete", true).commit()
        screen = Screen()
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stop() {
        app.close()
        screen.settle()
        System.clearProperty("termio.google.account")
    }

    /** A request to the stand-in: as the Mac (its admin requests) or as the account (a bearer token). */
    private fun http(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, String> {
        val c = URL("${relay.url}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
        return c.responseCode to text
    }

    /** The account signed in beside the app, on no device, to read back what the app wrote. */
    private fun token(deviceId: String? = null): String {
        val device = deviceId?.let { ""","deviceId":"$it","deviceName":"Ada's tablet"""" }.orEmpty()
        val body = """{"username":"$email","password":"$password"$device}"""
        return Regex("\"token\":\"(\\w+)\"").find(http("POST", "/api/auth/login", body).second)!!.groupValues[1]
    }

    private fun register() =
        http("POST", "/api/auth/register-public", """{"email":"$email","password":"$password","confirm_password":"$password"}""")

    private fun signIn(pass: String) {
        screen.type("login-username", email)
        screen.type("login-password", pass)
        screen.click("login-submit")
    }

    /** The app shows a pair code; the stand-in Mac types it in and its panes appear. */
    private fun pairByCode() {
        screen.waitForTag("never-paired-screen")
        val code = screen.text("pairmac-token").replace(" ", "")
        assertEquals(200, http("POST", "/admin/claim?code=$code").first)
        screen.click("pair-success-continue")
        screen.waitForTag("pane-card-%1")
    }

    private fun signInAndPair() {
        register()
        signIn(password)
        pairByCode()
    }

    @Test
    fun registerSignInAndPairAMacByCode() {
        screen.click("login-register-link")
        screen.type("register-email", email)
        screen.type("register-password", password)
        screen.type("register-confirm-password", password)
        screen.click("register-submit")
        screen.click("never-paired-signout")
        // A sign-out shows the last auth screen again: register, which links to sign-in.
        screen.click("register-signin-link")
        // Mistake: a wrong password is refused and the app stays on the sign-in screen.
        signIn("wrong-password")
        screen.waitForText("Wrong email/username or password.")
        screen.clear("login-password")
        screen.type("login-password", password)
        screen.click("login-submit")
        pairByCode()
    }

    @Test
    fun openAPaneSeeItsScreenAndSendAMessage() {
        signInAndPair()
        screen.click("pane-card-%1")
        // The terminal (xterm in a web view) shows the pane's screen; the composer sits below it.
        screen.waitForTag("terminal-slot")
        val token = token()
        // Mistake: an empty message is not sent.
        screen.click("composer-send")
        screen.run(500)
        assertEquals("""{"entries":[]}""", http("GET", "/api/messages?paneId=%251", token = token).second)
        screen.type("composer-input", "run the tests")
        screen.click("composer-send")
        screen.waitFor("the message at the relay") { http("GET", "/api/messages?paneId=%251", token = token).second.contains("run the tests") }
        assertTrue(http("GET", "/api/pane/snapshot?paneId=%251", token = token).second.contains("run the tests"))
    }

    @Test
    fun theBoardShowsATaskAndVerifiesItOnceDone() {
        signInAndPair()
        val token = token()
        val created = http("POST", "/api/tasks", """{"title":"Write the changelog","agentTeam":"docs"}""", token)
        val id = Regex("\"id\":\"([\\w-]+)\"").find(created.second)!!.groupValues[1]
        screen.click("tab-board")
        screen.waitForTag("task-card-$id")
        // Mistake guarded: a task not yet done offers no verify.
        assertFalse(screen.has("task-verify-$id"))
        assertEquals(200, http("POST", "/admin/task-done?id=$id").first)
        // The board loads when it is shown: back to it from another tab.
        screen.click("tab-inbox")
        screen.click("tab-board")
        screen.click("task-verify-$id")
        screen.waitFor("the task verified") { http("GET", "/api/tasks/$id", token = token).second.contains("\"status\":\"verified\"") }
    }

    @Test
    fun theInboxRepliesToAnAgentAndMarksItsThreadRead() {
        signInAndPair()
        assertEquals(200, http("POST", "/admin/inbox?paneId=%251", "The build is green").first)
        val token = token()
        screen.click("tab-inbox")
        screen.click("inbox-thread-claude-1")
        screen.waitForText("The build is green")
        screen.waitFor("the thread read") { http("GET", "/api/inbox/threads", token = token).second.contains("\"unreadCount\":0") }
        // Mistake: an empty reply is not sent.
        screen.click("composer-send")
        screen.type("composer-input", "Thanks, ship it")
        screen.click("composer-send")
        screen.waitFor("the reply at the relay") { http("GET", "/api/inbox/threads/claude-1/messages", token = token).second.contains("Thanks, ship it") }
        assertEquals(1, Regex("Thanks, ship it").findAll(http("GET", "/api/messages?paneId=%251", token = token).second).count())
    }

    @Test
    fun createACrew() {
        signInAndPair()
        screen.click("tab-projects")
        screen.click("projects-new-crew-btn")
        screen.clickText("New team")
        // Mistake: a team needs a project name before it can spawn.
        assertFalse(screen.isEnabled("create-crew-spawn-btn"))
        screen.type("Project", "docs site")
        screen.click("create-crew-spawn-btn")
        val token = token()
        screen.waitFor("the crew at the relay") { http("GET", "/api/sessions", token = token).second.contains("\"role\":\"manager\"") }
        screen.waitForText("docs-site")
    }

    @Test
    fun settingsSyncAppearanceSendFeedbackExportClearAndSignOut() {
        signInAndPair()
        val token = token()
        assertEquals(200, http("POST", "/api/send", """{"paneId":"%1","text":"run the tests"}""", token).first)
        screen.click("tab-settings")
        screen.clickText("Light")
        screen.waitFor("the appearance at the relay") { http("GET", "/api/account/appearance", token = token).second.contains("light") }
        screen.clickText("Feedback")
        // Mistake: empty feedback cannot be sent.
        assertFalse(screen.isTextEnabled("Submit"))
        screen.type("Describe what happened or what you would like…", "The pair code was quick")
        screen.clickText("Submit")
        screen.waitForText("Feedback sent")
        // Dismissing the thanks leaves the feedback screen.
        screen.clickText("Dismiss feedback confirmation")
        screen.clickText("Advanced")
        screen.click("adv-export")
        screen.waitForText("Export copied to clipboard")
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clipboard, clipboard.contains("[%1] USER: run the tests"))
        screen.click("adv-clear-history")
        screen.clickText("Clear")
        screen.run(500)
        assertNotNull(runBlocking { MessageStore.create(context).clearedWatermarkMs() })
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        screen.click("settings-sign-out")
        screen.clickText("Sign out")
        screen.waitForTag("login-submit")
    }

    @Test
    fun signInWithGoogleAfterADismissedChooser() {
        // Dismissed: no account is picked, and the sign-in screen stays with no error.
        screen.click("login-google-signin")
        screen.run(1000)
        assertTrue(screen.isEnabled("login-google-signin"))
        assertFalse(screen.hasText("Sign-in failed"))
        System.setProperty("termio.google.account", "grace@example.com")
        screen.click("login-google-signin")
        screen.waitForTag("never-paired-screen")
    }

    @Test
    fun aPushTokenReachesTheRelayAndATappedPushOpensItsPane() {
        signInAndPair()
        FcmHost.newToken("fcm-token-1")
        screen.waitFor("the token at the relay") { http("GET", "/admin/device-tokens?login=$email").second.contains("fcm-token-1") }
        val tap = FcmHost.message(mapOf("type" to "task_done", "paneId" to "%2", "title" to "Task done"))
        // The app is closed when its notification is tapped.
        app.close()
        screen.settle()
        app = ActivityScenario.launch(tap)
        screen.waitForTag("terminal-slot")
        assertEquals("%2", context.getSharedPreferences("termio_terminal", Context.MODE_PRIVATE).getString("selectedPaneId", null))
    }

    @Test
    fun useThisPhoneInPlaceOfTheOtherPhone() {
        register()
        // Another phone of the account was approved first: the plan covers it, not this one.
        token(deviceId = "ada-tablet")
        signIn(password)
        screen.clickText("Use this phone")
        screen.clickText("Use Ada's tablet")
        screen.waitForTag("never-paired-screen")
        assertTrue(http("GET", "/api/devices", token = token()).second.contains("\"status\":\"revoked\""))
    }

    @Test
    fun theTerminalTabLoadsTheMacListForANewAgentGroup() {
        signInAndPair()
        // My Macs is never opened: the new-agent sheet still names the Mac it creates on.
        screen.click("create-agent-picker")
        screen.waitForText("On Stand-in Mac")
    }

    @Test
    fun theLatencySwitchShowsTheBadgeBesideTheMacsName() {
        signInAndPair()
        // Off by default: no badge.
        assertFalse(screen.has("latency-badge"))
        screen.click("tab-settings")
        screen.click("settings-latency-status-row")
        screen.click("tab-terminal")
        screen.waitForTag("latency-badge")
    }
}
