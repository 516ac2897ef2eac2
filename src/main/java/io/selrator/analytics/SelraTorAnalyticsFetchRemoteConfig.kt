/*
 * Fetches the SDK config with the API key as a header, caches its data object in prefs, applies
 * it, then restarts the flush timer with the new interval. If analytics ends up disabled, flushing
 * stops and the durable queue is cleared. Any failure is only logged, so earlier settings stay in
 * force.
 */
package io.selrator.analytics

import io.selrator.managers.ApiClient
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun SelraTorAnalytics.fetchRemoteConfigFrom(net: ApiClient, apiKey: String) {
    try {
        val headers = mapOf("X-SelraTor-API-Key" to apiKey)
        val response = net.edgeFunctionGetWithHeaders("sdk-config", headers) as JSONObject
        // A response without a data object returns before caching or applying anything.
        val data = response.optJSONObject("data") ?: return

        // Written before applying, so the cache holds the fetched data even if applying throws.
        prefs?.edit()?.putString(sdkConfigCacheKey, data.toString())?.apply()

        applyServerConfig(data)

        if (config?.enableLogging == true) {
            println(
                "[SelraTor Analytics] Remote config applied — " +
                "enabled: $resolvedAnalyticsEnabled, " +
                "flush: ${resolvedFlushInterval}ms, " +
                "batch: $resolvedBatchSize"
            )
        }

        // Restart timer with updated interval
        startFlushTimer()

        // If server disabled analytics → clean up and clear durable queue
        if (!resolvedAnalyticsEnabled) {
            flushJob?.cancel()
            scope.launch {
                database?.queueDao()?.clearAll()
            }
        }
    } catch (e: Exception) {
        if (config?.enableLogging == true)
            println("[SelraTor Analytics] Remote config fetch failed (using cached/defaults): ${e.message}")
    }
}
