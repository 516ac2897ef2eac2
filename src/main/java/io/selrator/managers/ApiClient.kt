/*
 * HTTP client for the back end's functions: each call goes to the environment's base URL followed
 * by the function name, with the API key and the given headers.
 */
package io.selrator.managers

import io.selrator.core.SelraTorConfig
import io.selrator.core.network.NetworkException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.json.JSONTokener

class ApiClient(private val apiKey: String?, private val config: SelraTorConfig) {

    fun edgeFunctionPost(name: String, body: JSONObject): Any =
        edgeFunctionPostBytes(name, body.toString().toByteArray(), emptyMap())

    fun edgeFunctionPostBytes(name: String, bytes: ByteArray, headers: Map<String, String>): Any =
        request(name, "POST", bytes, mapOf("Content-Type" to "application/json") + headers)

    fun edgeFunctionGetWithHeaders(name: String, headers: Map<String, String>): Any =
        request(name, "GET", null, headers)

    /**
     * Returns the parsed JSON answer; a non-2xx status throws NetworkException, and a failed
     * connection throws the IOException as it is.
     */
    private fun request(name: String, method: String, body: ByteArray?, headers: Map<String, String>): Any {
        val connection = URL(config.environment.baseUrl + name).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            apiKey?.let { connection.setRequestProperty("X-SelraTor-API-Key", it) }
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw NetworkException(status, text.ifEmpty { "HTTP $status" })
            return if (text.isBlank()) JSONObject() else JSONTokener(text).nextValue()
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        /** The SDK's default request timeout, 30 seconds. */
        const val TIMEOUT_MS = 30_000
    }
}
