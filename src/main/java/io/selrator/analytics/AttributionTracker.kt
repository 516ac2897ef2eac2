/*
 * Collects install and campaign attribution from the Play install referrer, deep-link URLs or
 * caller-supplied data. It keeps one attribution map in memory and mirrors it as JSON in the
 * selrator_attribution preferences. The constructor reloads that JSON and drops it once it is older
 * than the attribution window. URL and custom data follow a first-touch rule and only fill an
 * empty map, while the install referrer overwrites it. Each recognised source also emits an
 * analytics event through the shared SelraTorAnalytics.
 */
package io.selrator.analytics

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import io.selrator.core.SelraTorAnalyticsEvent
import java.net.URLDecoder
import org.json.JSONObject

/**
 * Tracks install attribution for marketing attribution
 */
class AttributionTracker(
    private val analytics: SelraTorAnalytics,
    private val context: Context
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("selrator_attribution", Context.MODE_PRIVATE)

    private val attributionKey = "attribution_data"
    /**
     * Boolean flag that stops fetchInstallReferrer from querying the Play referrer again. clear()
     * leaves it set.
     */
    private val attributionFetchedKey = "attribution_fetched"

    /**
     * Number of whole days a persisted attribution stays valid. It is checked only when loading,
     * in loadPersistedAttribution.
     */
    private val attributionWindowDays = 30

    /**
     * Current attribution data
     */
    var attribution: Map<String, Any?> = emptyMap()
        private set

    init {
        loadPersistedAttribution()
    }

    /**
     * Fetch install referrer from Play Store
     */
    fun fetchInstallReferrer() {
        if (prefs.getBoolean(attributionFetchedKey, false)) return

        try {
            val referrerClient = InstallReferrerClient.newBuilder(context).build()

            // The callback runs asynchronously, so when this method returns, attribution still
            // holds whatever was loaded at construction.
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            try {
                                val response = referrerClient.installReferrer
                                val referrer = response.installReferrer
                                processInstallReferrer(
                                    referrer,
                                    response.referrerClickTimestampSeconds,
                                    response.installBeginTimestampSeconds
                                )
                            } catch (e: RemoteException) {
                                // A RemoteException leaves the fetched flag unset, so the next
                                // call asks the referrer again. The connection is still closed in
                                // finally.
                                e.printStackTrace()
                            } finally {
                                referrerClient.endConnection()
                            }
                        }
                        else -> {
                            // Any non-OK response code is treated as final, and marking the fetch
                            // as done prevents further attempts.
                            markAttributionFetched()
                            referrerClient.endConnection()
                        }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                    // Will retry on next launch
                }
            })
        } catch (e: Exception) {
            // A failure to build or start the client also marks the fetch as done, so it is never
            // retried.
            markAttributionFetched()
        }
    }

    /**
     * Track URL-based attribution (deep links, landing pages)
     */
    fun trackURLAttribution(uri: Uri) {
        val attributionData = mutableMapOf<String, Any>()

        // UTM parameters
        val utmParams = listOf("utm_source", "utm_medium", "utm_campaign", "utm_content", "utm_term")
        utmParams.forEach { param ->
            uri.getQueryParameter(param)?.let { attributionData[param] = it }
        }

        // Click IDs
        val clickIds = listOf("gclid", "fbclid", "ttclid", "twclid", "li_fat_id", "msclkid")
        clickIds.forEach { clickId ->
            uri.getQueryParameter(clickId)?.let { attributionData[clickId] = it }
        }

        // Referral code
        uri.getQueryParameter("ref")?.let { attributionData["ref"] = it }

        // For example, a link with ?utm_source=news&x=1 yields utm_source, a sanitized url keeping
        // only utm_source, and a timestamp. A link with none of the listed keys records and emits
        // nothing.
        if (attributionData.isNotEmpty()) {
            // Sanitize the URL before persisting to strip any query
            // parameters outside the attribution allowlist.
            attributionData["url"] = sanitizeAttributionUrl(uri)

            attributionData["timestamp"] = System.currentTimeMillis()

            // First-touch rule: an existing attribution is kept, and only the emitted event
            // carries the new campaign.
            if (attribution.isEmpty()) {
                attribution = attributionData
                persistAttribution()
            }

            // Emit campaign source event
            analytics.track(SelraTorAnalyticsEvent("\$campaign_source", attributionData))
        }
    }

    /**
     * Set custom attribution data
     */
    fun setAttribution(data: Map<String, Any?>) {
        // Copying lets the timestamp be added without changing the caller's map. Any timestamp key
        // the caller supplied is overwritten.
        val newData = data.toMutableMap()
        newData["timestamp"] = System.currentTimeMillis()

        if (attribution.isEmpty()) {
            attribution = newData
            persistAttribution()
        }
    }

    /**
     * Get the attribution source category
     */
    fun getSource(): String? {
        // Click IDs win in this fixed order, so a map with both gclid and fbclid reports google.
        // Install referrer data reports play_store even if it also parsed a utm_source. Otherwise
        // the result is the utm_source string, or null.
        return when {
            attribution.containsKey("gclid") -> "google"
            attribution.containsKey("fbclid") -> "facebook"
            attribution.containsKey("ttclid") -> "tiktok"
            attribution.containsKey("twclid") -> "twitter"
            attribution.containsKey("li_fat_id") -> "linkedin"
            attribution.containsKey("msclkid") -> "microsoft"
            attribution["source"] == "play_store" -> "play_store"
            else -> attribution["utm_source"] as? String
        }
    }

    /**
     * Clear attribution data
     */
    fun clear() {
        // Only the in-memory map and the stored JSON are reset. The fetched flag stays, so the
        // install referrer is not requested again.
        attribution = emptyMap()
        prefs.edit().remove(attributionKey).apply()
    }

    // MARK: - Private

    private fun processInstallReferrer(referrer: String, clickTimestamp: Long, installTimestamp: Long) {
        val attributionData = mutableMapOf<String, Any>(
            "source" to "play_store",
            "raw_referrer" to referrer,
            "click_timestamp" to clickTimestamp,
            "install_timestamp" to installTimestamp,
            "timestamp" to System.currentTimeMillis()
        )

        // Parse UTM parameters
        try {
            // Each key=value pair is URL-decoded into the map. A pair without exactly one equals
            // sign, such as a bare key or a=b=c, is skipped. A decoding error stops parsing but
            // keeps the pairs already added.
            val params = referrer.split("&")
            params.forEach { param ->
                val parts = param.split("=")
                if (parts.size == 2) {
                    val key = URLDecoder.decode(parts[0], "UTF-8")
                    val value = URLDecoder.decode(parts[1], "UTF-8")
                    attributionData[key] = value
                }
            }
        } catch (_: Exception) {}

        // Unlike URL and custom attribution, the install referrer replaces any existing map.
        attribution = attributionData
        persistAttribution()
        markAttributionFetched()

        analytics.track(SelraTorAnalyticsEvent("\$install", attributionData))
    }

    private fun persistAttribution() {
        try {
            // JSON write failures are swallowed, so memory and storage can differ until the next
            // persist succeeds.
            val json = JSONObject(attribution).toString()
            prefs.edit().putString(attributionKey, json).apply()
        } catch (_: Exception) {}
    }

    private fun loadPersistedAttribution() {
        try {
            val json = prefs.getString(attributionKey, null) ?: return
            val jsonObject = JSONObject(json)

            // Check if the attribution window has expired
            val timestamp = jsonObject.optLong("timestamp", 0)
            // A missing or zero timestamp skips the expiry check. Integer division floors to whole
            // days, so data 30.9 days old survives. Data 31 days old gives 31 × 86,400,000 ms /
            // 86,400,000 = 31, which is greater than 30, so it is cleared.
            if (timestamp > 0) {
                val daysSinceAttribution = (System.currentTimeMillis() - timestamp) / 86_400_000
                if (daysSinceAttribution > attributionWindowDays) {
                    clear()
                    return
                }
            }

            // Values come back as the types org.json parsed, not the original Kotlin types. A
            // parse error anywhere leaves attribution empty.
            attribution = mutableMapOf<String, Any?>().also { map ->
                jsonObject.keys().forEach { key ->
                    map[key] = jsonObject.get(key)
                }
            }
        } catch (_: Exception) {}
    }

    private fun markAttributionFetched() {
        prefs.edit().putBoolean(attributionFetchedKey, true).apply()
    }
}
