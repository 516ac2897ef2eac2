/*
 * Checks the delivery side of SelraTorAnalytics: fetching, caching and merging the server config
 * under client overrides, a server that turns analytics off, gzipped and plain flushes, flushes
 * started by a full batch, revenue or the timer, dead-lettering after a refused key or too many
 * attempts, and how HTTP statuses are classified. Each test that needs a back end starts its own
 * BackendStandIn, which @After closes. Tests that start none leave requests failing to connect.
 */
package io.selrator.analytics

import android.content.Context
import com.sun.net.httpserver.HttpServer
import io.selrator.core.SelraTorAnalyticsEvent
import io.selrator.managers.ApiClient
import io.selrator.stubs.BackendStandIn
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeliveryTest : AnalyticsTestBase() {
    /**
     * Nullable, so stopBackend closes whichever back end the test started and does nothing when it
     * started none.
     */
    private var backend: BackendStandIn? = null

    private fun backend(sdkConfig: String = "{}") = BackendStandIn(API_KEY, JSONObject(sdkConfig)).also { backend = it }

    @After
    fun stopBackend() {
        backend?.close()
    }

    @Test
    fun serverConfigIsFetchedCachedAndAppliedBelowClientOverrides() {
        val serverConfig = """{"analytics": {"batch_size": 7, "flush_interval_seconds": 45, "max_retries": 5},
            "privacy": {"device_info": false}, "persistence": {"flush_on_background": false}}"""
        backend(serverConfig)
        // The client leaves batch size null, so the server's 7 applies. Its 60,000 flush interval
        // wins over the server's 45 seconds.
        join(config().copy(analyticsBatchSize = null, analyticsFlushInterval = 60_000L), prefsFirst = true)

        val cached = app.getSharedPreferences("selrator_analytics", Context.MODE_PRIVATE).getString(analytics.sdkConfigCacheKey, null)
        assertEquals(JSONObject(serverConfig).toString(), JSONObject(cached!!).toString())
        assertEquals(7, analytics.resolvedBatchSize)
        assertEquals(5, analytics.resolvedMaxRetries)
        assertEquals(60_000L, analytics.resolvedFlushInterval)
        assertFalse(analytics.getShouldFlushOnBackground())
        analytics.track(SelraTorAnalyticsEvent("plain", emptyMap()))
        // The server's privacy block sets device_info false, so tracked events are expected to
        // carry no $os.
        assertFalse(props("plain").has("\$os"))

        backend?.close()
        // With the back end closed, the relaunch is expected to restore max_retries 5 from the
        // cache, while the client's new batch size of 9 wins.
        val relaunched = join(config().copy(analyticsBatchSize = 9), prefsFirst = true)
        assertEquals(9, relaunched.resolvedBatchSize)
        assertEquals(5, relaunched.resolvedMaxRetries)
    }

    @Test
    fun serverThatDisablesAnalyticsClearsTheQueueAndStopsFlushing() {
        join()
        analytics.track(SelraTorAnalyticsEvent("queued", emptyMap()))
        assertEquals(listOf("queued"), queuedNames())

        backend("""{"analytics": {"enabled": false}}""")
        // Fetches through a fresh ApiClient directly. The answer, enabled false, is expected to
        // empty the queue, cancel the flush timer and drop later events.
        runBlocking { analytics.fetchRemoteConfigFrom(ApiClient(API_KEY, config()), API_KEY) }
        assertEquals(emptyList<String>(), queuedNames())
        assertTrue(analytics.flushJob!!.isCancelled)
        analytics.track(SelraTorAnalyticsEvent("dropped", emptyMap()))
        assertEquals(emptyList<String>(), queuedNames())
    }

    @Test
    fun flushDeliversGzippedOrPlainAndEmptiesTheQueue() {
        val backend = backend()
        join()
        analytics.track(SelraTorAnalyticsEvent("zipped", mapOf("n" to 1)))
        analytics.settle()
        analytics.flush()
        val zipped = backend.awaitReceived(1).single()
        assertEquals(1, zipped.properties.getInt("n"))
        // Gzip is on unless the server config turns it off, and the session id carries the sess_
        // prefix.
        assertTrue(zipped.gzipped && zipped.sessionId.startsWith("sess_"))

        analytics.applyServerConfig(JSONObject("""{"network": {"use_gzip": false}}"""))
        analytics.track(SelraTorAnalyticsEvent("plain", emptyMap()))
        analytics.settle()
        analytics.flush()
        assertFalse(backend.awaitReceived(2)[1].gzipped)
        assertEquals(emptyList<String>(), queuedNames())
    }

    @Test
    fun aFullBatchAndRevenueFlushWithoutBeingAsked() {
        val backend = backend()
        join(config().copy(analyticsBatchSize = 5))
        // With a batch size of 5, the fifth event flushes on its own; flush is never called.
        repeat(5) {
            analytics.track(SelraTorAnalyticsEvent("step$it", emptyMap()))
            analytics.settle()
        }
        assertEquals(5, backend.awaitReceived(5).size)

        // Revenue is expected to reach the back end at once, as the sixth event, without a flush
        // call.
        analytics.trackRevenue(9.99, "EUR", productId = "pro")
        val revenue = backend.awaitReceived(6).last()
        assertEquals("\$revenue", revenue.name)
        assertEquals("pro", revenue.properties.getString("\$product_id"))
        assertEquals(9.99, revenue.properties.getDouble("\$amount"), 0.0)
    }

    @Test
    fun theFlushTimerFlushesOnItsInterval() {
        val backend = backend()
        join()
        analytics.track(SelraTorAnalyticsEvent("timed", emptyMap()))
        analytics.settle()
        // The interval is set before the timer restarts, so the restarted timer uses 100.
        analytics.resolvedFlushInterval = 100
        analytics.startFlushTimer()
        assertEquals("timed", backend.awaitReceived(1).single().name)
    }

    @Test
    fun aRefusedKeyDeadLettersTheChunk() {
        backend()
        // BackendStandIn knows only API_KEY and refuses this key with 401. That is expected to
        // move the event to the dead letters at once, not to retry it.
        join(config(apiKey = "unknown-key"))
        analytics.track(SelraTorAnalyticsEvent("refused", emptyMap()))
        analytics.settle()
        analytics.flush()
        assertEquals(emptyList<String>(), queuedNames())
        val dead = deadLetters().single()
        assertEquals("refused", dead.eventName)
        assertTrue(dead.reason.startsWith("HTTP 401"))
    }

    @Test
    fun anUnreachableBackEndCountsAttemptsThenDeadLetters() {
        join()
        analytics.track(SelraTorAnalyticsEvent("offline", emptyMap()))
        analytics.settle()
        analytics.flush()
        // With no back end running, each flush fails to connect and adds one to attemptCount.
        assertEquals(1, queued().single().attemptCount)
        analytics.flush()
        val retried = queued().single()
        assertEquals(2, retried.attemptCount)
        assertTrue(retried.lastAttempt!! > 0)
        analytics.flush()
        assertEquals(emptyList<String>(), queuedNames())
        // The third failed flush moves the event out of the queue, with a reason naming 3
        // attempts.
        assertTrue(deadLetters().single().reason.startsWith("Exhausted retry budget (3 attempts)"))
    }

    @Test
    fun tooManyRequestsAndServerErrorsAreTransientOtherClientErrorsTerminal() {
        join()
        val event = SelraTorAnalyticsEvent("probe", emptyMap())
        // Each status gets its own server on the loopback port that the LOCAL base URL names. It
        // answers every path with that status and no body. It is stopped in finally so the next
        // one can bind the same port.
        val results = listOf(429, 503, 400, 403).associateWith { status ->
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8787), 0)
            server.createContext("/") { it.sendResponseHeaders(status, -1); it.close() }
            server.start()
            // sendBatch is called directly, so the result is classified without the queue being
            // touched.
            try { runBlocking { analytics.sendBatch(listOf(event)) } } finally { server.stop(0) }
        }
        // 429 and 5xx answers are expected to count as transient; other 4xx answers count as
        // terminal.
        assertTrue(results[429] is SelraTorAnalytics.FlushResult.TransientError)
        assertTrue(results[503] is SelraTorAnalytics.FlushResult.TransientError)
        assertTrue(results[400] is SelraTorAnalytics.FlushResult.TerminalError)
        assertTrue(results[403] is SelraTorAnalytics.FlushResult.TerminalError)
    }
}
