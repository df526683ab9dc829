/*
 * Tests the network layer under Robolectric with a plain Application. It covers the SSE line
 * parser and how ResponseMapping.assertOK turns a status and body into RelayError variants. It
 * also covers the snapshot envelope parser and a RelayClient talking to a MockWebServer.
 * relayError runs a block and returns the RelayError it throws; it fails the test when nothing is
 * thrown, and lets any other exception propagate.
 */
package com.selderel.termio.network

import android.app.Application
import android.content.Context
import com.selderel.termio.store.AuthTokenStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkRulesTest {
    private fun relayError(block: () -> Unit): RelayError {
        try {
            block()
        } catch (e: RelayError) {
            return e
        }
        // fail throws itself; the throw after it only gives the function an end that Kotlin
        // accepts without a return value.
        fail("no RelayError thrown")
        throw AssertionError()
    }

    @Test
    fun sseParserJoinsDataAndDispatchesOnlyNamedFramesWithData() {
        // The "id" line is ignored; "orphan" has no event name and "lonely" no data, so neither is
        // dispatched. "event: b" begins a new frame without a blank line, which flushes "a". The
        // keepalive comment is skipped, and "tail" is dispatched at the end of input.
        val frames = SseLineParser.parseAll(
            listOf(
                "event: pane", "data: one", "id: 9", "data:  two ", "",
                "data: orphan", "",
                "event: lonely", "",
                "event: a", "data: 1", "event: b", "data: 2", ": keepalive",
                "event: tail", "data: last",
            ),
        )
        // The second data line is trimmed, and data lines are joined with "\n", giving "one\ntwo".
        assertEquals(
            listOf(
                SSEClient.Frame("pane", "one\ntwo"),
                SSEClient.Frame("a", "1"),
                SSEClient.Frame("b", "2"),
                SSEClient.Frame("tail", "last"),
            ),
            frames,
        )
    }

    @Test
    fun responseMappingTypesTheRelayStatuses() {
        // Success is decided by status alone: a 204 with a non-JSON body passes.
        ResponseMapping.assertOK(204, "not json")
        // A 401 is always a plain HttpStatus, whatever the body says.
        assertEquals(RelayError.HttpStatus(401), relayError { ResponseMapping.assertOK(401, """{"error":"expired"}""") })
        assertEquals(
            RelayError.DaemonOffline("mac_asleep", "ann"),
            relayError { ResponseMapping.assertOK(503, """{"reason":"mac_asleep","account":"ann"}""") },
        )
        // A 503 whose body isn't JSON still maps to DaemonOffline, with both fields null.
        assertEquals(RelayError.DaemonOffline(null, null), relayError { ResponseMapping.assertOK(503, "<html>") })
        assertEquals(
            RelayError.PaywallRequired(
                key = "pane_cap_exceeded", requiredTier = "pro", plansPath = "/plans", limitKey = "panes",
                reason = "cap", cap = 3, capSeconds = 600, usedSeconds = 601, resetAt = "2025-01-01",
                detailMessage = "Pane limit reached",
            ),
            relayError {
                // Both camelCase and snake_case keys are read, and "error" becomes the paywall's
                // key.
                ResponseMapping.assertOK(
                    402,
                    """{"error":"pane_cap_exceeded","requiredTier":"pro","plansPath":"/plans","limitKey":"panes",
                       "reason":"cap","cap":3,"cap_seconds":600,"used_seconds":601,"reset_at":"2025-01-01",
                       "message":"Pane limit reached"}""",
                )
            },
        )
        // A numeric `code` is no key: the default one stands; a non-integer cap is dropped.
        assertEquals(
            RelayError.PaywallRequired(key = "pro_required", cap = null),
            relayError { ResponseMapping.assertOK(402, """{"code":"402","cap":"1.5"}""") },
        )
        // A 400 carrying an "error" string maps to Message with that string.
        assertEquals(RelayError.Message("nope"), relayError { ResponseMapping.assertOK(400, """{"error":"nope"}""") })
        // A 500 with an empty body falls back to HttpStatus.
        assertEquals(RelayError.HttpStatus(500), relayError { ResponseMapping.assertOK(500, "") })
    }

    @Test
    fun snapshotInitialReadsTheEnvelopeOrKeepsTheRawPayload() {
        // In the raw string, \n is a JSON escape, decoded into a real newline in the content.
        assertEquals(SnapshotInitial("$ ls\n", 42, 120), parseSnapshotInitial("""{"content":"$ ls\n","seq":42,"cols":120}"""))
        // Null content becomes an empty string, and a seq that isn't a number becomes null.
        assertEquals(SnapshotInitial("", null, null), parseSnapshotInitial("""{"content":null,"seq":"x"}"""))
        // JSON without a content field is kept whole, as raw text.
        assertEquals(SnapshotInitial("""{"seq":1}""", null), parseSnapshotInitial("""{"seq":1}"""))
        // A payload that isn't JSON is kept as it is.
        assertEquals(SnapshotInitial("plain text", null), parseSnapshotInitial("plain text"))
    }

    @Test
    fun relayClientSendsTheBearerToThePathAndParsesTheSnapshot() {
        // Its own preferences file, so the saved token doesn't mix with the app's.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("auth-test", Context.MODE_PRIVATE)
        val tokens = AuthTokenStore.fromPrefs(prefs).apply { save("jwt-1", login = "ann") }
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"content":"hello","seq":7,"cols":80}"""))
            server.enqueue(MockResponse().setResponseCode(401))
            val client = RelayClient(server.url("/"), tokens)
            var unauthorized = 0
            client.onUnauthorized = { unauthorized++ }

            // The pane id's "%" is percent-encoded, so "%3" is sent as "%253".
            val snapshot = runBlocking { client.paneSnapshotInitial("%3", daemonId = 5) }
            assertEquals(SnapshotInitial("hello", 7, 80), snapshot)
            val request = server.takeRequest()
            assertEquals("GET", request.method)
            assertEquals("/api/pane/snapshot?paneId=%253&daemonId=5", request.path)
            assertEquals("Bearer jwt-1", request.getHeader("Authorization"))

            val error = relayError { runBlocking { client.paneSnapshotInitial("%3") } }
            assertEquals(RelayError.HttpStatus(401), error)
            // A 401 is both thrown and reported to onUnauthorized, once.
            assertEquals(1, unauthorized)
            // With no daemonId, the query ends at the pane id and carries no daemon parameter.
            assertTrue(server.takeRequest().path!!.endsWith("paneId=%253"))
        }
    }
}
