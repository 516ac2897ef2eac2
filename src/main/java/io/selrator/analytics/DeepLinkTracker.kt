/*
 * Turns Android intents and URIs into "$deep_link" analytics events. trackIntent gathers intent
 * metadata and passes it with the data URI to trackDeepLink. trackDeepLink builds URL properties,
 * tracks the event, forwards the URI to the optional attribution tracker and then calls the
 * onDeepLink listener.
 */
package io.selrator.analytics

import android.content.Intent
import android.net.Uri
import io.selrator.core.SelraTorAnalyticsEvent

class DeepLinkTracker(
    private val analytics: SelraTorAnalytics,
    private val attributionTracker: AttributionTracker? = null,
) {
    var onDeepLink: ((Uri, Map<String, Any>) -> Unit)? = null

    fun trackIntent(intent: Intent) {
        // Intents without a data URI produce no event.
        val uri = intent.data ?: return
        val properties = buildIntentProperties(intent)
        trackDeepLink(uri, properties)
    }

    fun trackDeepLink(uri: Uri, additionalProperties: Map<String, Any> = emptyMap()) {
        // Extra properties are merged last, so a caller key such as "url" overwrites the value
        // built from the URI.
        val properties = buildDeepLinkProperties(uri).apply {
            putAll(additionalProperties)
        }
        analytics.track(SelraTorAnalyticsEvent("\$deep_link", properties))
        attributionTracker?.trackURLAttribution(uri)
        // The listener runs after tracking and gets the same merged map that was sent.
        onDeepLink?.invoke(uri, properties)
    }

    /**
     * True only when the intent has a data URI and its action is VIEW or MAIN.
     */
    fun hasDeepLink(intent: Intent): Boolean =
        intent.data != null && (intent.action == Intent.ACTION_VIEW || intent.action == Intent.ACTION_MAIN)

    private fun buildDeepLinkProperties(uri: Uri): MutableMap<String, Any> {
        val properties = mutableMapOf<String, Any>(
            "url" to uri.toString(),
            "scheme" to uri.scheme.orEmpty(),
            "host" to uri.host.orEmpty(),
            "path" to uri.path.orEmpty(),
            "timestamp" to System.currentTimeMillis(),
        )
        properties["link_type"] = when (uri.scheme) {
            "http", "https" -> "app_link"
            else -> "url_scheme"
        }
        val queryParameterNames = uri.queryParameterNames ?: return properties
        if (queryParameterNames.isEmpty()) return properties
        val queryParams = linkedMapOf<String, String>()
        for (key in queryParameterNames) {
            // getQueryParameter returns only the first value of a repeated key.
            val value = uri.getQueryParameter(key) ?: continue
            queryParams[key] = value
            // Campaign and click-ID parameters appear both at top level and inside query_params.
            if (key.startsWith("utm_")) properties[key] = value
            if (key in listOf("gclid", "fbclid", "ttclid", "twclid", "li_fat_id", "msclkid", "ref")) properties[key] = value
        }
        if (queryParams.isNotEmpty()) properties["query_params"] = queryParams
        return properties
    }

    private fun buildIntentProperties(intent: Intent): MutableMap<String, Any> {
        val properties = mutableMapOf<String, Any>()
        intent.action?.let { properties["intent_action"] = it }
        intent.type?.let { properties["intent_type"] = it }
        intent.`package`?.let { properties["source_package"] = it }
        intent.component?.packageName?.let { properties["source_component"] = it }
        // A failure while reading extras leaves out only the referrer.
        try {
            intent.extras?.getString(Intent.EXTRA_REFERRER)?.let { properties["referrer"] = it }
        } catch (e: Exception) {
            // referrer is optional; unreadable extras are skipped
        }
        return properties
    }
}
