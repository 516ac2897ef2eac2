/*
 * STAND-IN for the SelraTor back end, a server that can't be had here. It speaks HTTP on this
 * machine, where SelraTorConfig.Environment.LOCAL points, and serves the two functions that the
 * SDK calls:
 * - GET sdk-config answers {"data": <the SDK config it was started with>} for the API key it was
 *   started with, sent in the X-SelraTor-API-Key header; any other key gets 401.
 * - POST ingest-events takes the body plain or with Content-Encoding: gzip, answers 401 for
 *   another api_key and 400 for a body without an events array, and keeps each accepted event.
 * Tests and the example start it in-process and read what it received.
 */
package io.selrator.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import org.json.JSONObject

class BackendStandIn(
    private val apiKey: String,
    private val sdkConfig: JSONObject = JSONObject(),
    port: Int = 8787
) : AutoCloseable {

    /** One accepted event; gzipped tells how its batch arrived. */
    class ReceivedEvent(
        val name: String,
        val properties: JSONObject,
        val timestamp: String,
        val sessionId: String,
        val gzipped: Boolean
    )

    val received = CopyOnWriteArrayList<ReceivedEvent>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/functions/v1/sdk-config") { exchange -> exchange.use { sdkConfig(it) } }
        createContext("/functions/v1/ingest-events") { exchange -> exchange.use { ingestEvents(it) } }
        start()
    }

    /** Waits until at least count events arrived, or the timeout passed; returns what arrived. */
    fun awaitReceived(count: Int, timeoutMs: Long = 10_000): List<ReceivedEvent> {
        val end = System.currentTimeMillis() + timeoutMs
        while (received.size < count && System.currentTimeMillis() < end) Thread.sleep(20)
        return received.toList()
    }

    override fun close() = server.stop(0)

    private fun sdkConfig(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("X-SelraTor-API-Key") != apiKey) {
            return answer(exchange, 401, JSONObject().put("error", "unknown API key"))
        }
        answer(exchange, 200, JSONObject().put("data", sdkConfig))
    }

    private fun ingestEvents(exchange: HttpExchange) {
        val gzipped = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
        val raw = if (gzipped) GZIPInputStream(exchange.requestBody) else exchange.requestBody
        val body = JSONObject(raw.bufferedReader().readText())
        if (body.optString("api_key") != apiKey) {
            return answer(exchange, 401, JSONObject().put("error", "unknown API key"))
        }
        val events = body.optJSONArray("events")
            ?: return answer(exchange, 400, JSONObject().put("error", "events array missing"))
        for (i in 0 until events.length()) {
            val event = events.getJSONObject(i)
            received += ReceivedEvent(
                event.getString("name"),
                event.optJSONObject("properties") ?: JSONObject(),
                event.optString("timestamp"),
                event.optString("session_id"),
                gzipped
            )
        }
        answer(exchange, 200, JSONObject().put("accepted", events.length()))
    }

    private fun answer(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
