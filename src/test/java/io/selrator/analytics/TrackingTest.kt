/*
 * Covers the path from track() to the queue. It tests the merging of super and event properties,
 * the reserved properties the SDK sets itself, and delivery on the event bus. It also covers timed
 * events, plugins, property caps, sampling and disabling, and eviction by age, byte size and
 * count. Server settings are applied mid-test with applyServerConfig, so later track calls see new
 * limits without a relaunch.
 */
package io.selrator.analytics

import io.selrator.core.SelraTorAnalyticsEvent
import io.selrator.core.SelraTorConfig
import io.selrator.core.SelraTorEventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackingTest : AnalyticsTestBase() {

    @Test
    fun trackMergesPropertiesEmitsOnTheBusAndQueues() {
        // ALWAYS person profiles is what makes $process_person_profile true on the stored event.
        join(config().copy(personProfiles = SelraTorConfig.PersonProfiles.ALWAYS))
        val heard = mutableListOf<SelraTorEventBus.Event>()
        SelraTorEventBus.subscribe("purchase") { heard += it }
        analytics.registerSuperProperties(mapOf("plan" to "free", "tier" to 1))

        // The event's plan overrides the super property "free", while the forged $device_id is
        // replaced by the real one.
        analytics.track(SelraTorAnalyticsEvent("purchase", mapOf("plan" to "pro", "\$device_id" to "forged")))

        val stored = props("purchase")
        assertEquals("pro", stored.getString("plan"))
        assertEquals(1, stored.getInt("tier"))
        assertEquals(analytics.getDeviceId(), stored.getString("\$device_id"))
        assertEquals(analytics.getDistinctId(), stored.getString("\$distinct_id"))
        // The insert id has 36 characters, the length of a UUID in its hyphenated text form.
        assertEquals(36, stored.getString("\$insert_id").length)
        assertEquals(true, stored.getBoolean("\$process_person_profile"))
        assertEquals("Android", stored.getString("\$os"))
        // The bus copy is marked with _internal set to true.
        assertEquals(true, heard.single().properties["_internal"])
    }

    @Test
    fun timedEventCarriesDurationOnlyOnce() {
        join()
        analytics.timeEvent("upload")
        // Sleeping 30 ms gives a $duration of at least 0.03, so the duration is measured in
        // seconds.
        Thread.sleep(30)
        analytics.track(SelraTorAnalyticsEvent("upload", emptyMap()))
        analytics.settle()
        analytics.track(SelraTorAnalyticsEvent("upload", emptyMap()))

        val uploads = queued().map { JSONObject(it.propertiesJson) }
        assertTrue(uploads[0].getDouble("\$duration") >= 0.03)
        // The timer is used up by the first track, so the second upload carries no duration.
        assertFalse(uploads[1].has("\$duration"))
    }

    @Test
    fun pluginsChangeOrDropEventsUntilRemoved() {
        join()
        analytics.addPlugin(object : AnalyticsPlugin {
            override fun process(event: SelraTorAnalyticsEvent) =
                event.copy(properties = event.properties + ("source" to "plugin"))
        })
        analytics.addPlugin(object : AnalyticsPlugin {
            // Returning null drops the event, so secret is never queued while this plugin is
            // installed.
            override fun process(event: SelraTorAnalyticsEvent) = event.takeUnless { it.name == "secret" }
        })
        analytics.track(SelraTorAnalyticsEvent("secret", emptyMap()))
        analytics.track(SelraTorAnalyticsEvent("open", emptyMap()))
        assertEquals("plugin", props("open").getString("source"))

        analytics.removeAllPlugins()
        analytics.track(SelraTorAnalyticsEvent("secret", emptyMap()))
        assertEquals(listOf("open", "secret"), queuedNames())
        // After removeAllPlugins the second secret is queued and has no source property.
        assertFalse(props("secret").has("source"))
    }

    @Test
    fun propertiesAreCappedAt255KeysAndThreeLevels() {
        join()
        // 300 keys, key1 to key300, which is more than the cap.
        val many = (1..300).associate { "key$it" to it }
        analytics.track(SelraTorAnalyticsEvent("wide", many))
        analytics.track(SelraTorAnalyticsEvent("deep", mapOf("a" to mapOf("b" to mapOf("c" to mapOf("d" to 1))), "list" to listOf(1, 2))))

        val wide = props("wide")
        assertEquals(255, wide.length())
        // Exactly 255 keys are kept, and $insert_id is not among them.
        assertFalse(wide.has("\$insert_id"))
        val deep = props("deep")
        // Three levels are kept: a, b and c survive, while the map under c is emptied.
        assertEquals(0, deep.getJSONObject("a").getJSONObject("b").getJSONObject("c").length())
        // A list is kept whole at its level, with both elements.
        assertEquals(2, deep.getJSONArray("list").length())
    }

    @Test
    fun samplingAtZeroAndDisabledAnalyticsDropEverything() {
        join(config().copy(analyticsSamplingRate = 0.0))
        analytics.track(SelraTorAnalyticsEvent("sampled_out", emptyMap()))
        assertEquals(emptyList<String>(), queuedNames())

        // enabled false drops events even with a sampling rate of 1.0.
        analytics.applyServerConfig(JSONObject("""{"analytics": {"enabled": false, "sampling_rate": 1.0}}"""))
        analytics.track(SelraTorAnalyticsEvent("sampled_out", emptyMap()))
        assertEquals(emptyList<String>(), queuedNames())

        join(config().copy(analyticsEnabled = false))
        analytics.track(SelraTorAnalyticsEvent("disabled", emptyMap()))
        assertEquals(emptyList<String>(), queuedNames())
    }

    @Test
    fun eventsOlderThanTheOfflineWindowAreEvicted() {
        join()
        analytics.applyServerConfig(JSONObject("""{"persistence": {"max_offline_days": 2}}"""))
        // Three days is 3 × 86,400,000 = 259,200,000 ms before now.
        val threeDaysAgo = System.currentTimeMillis() - 3 * 86_400_000L
        analytics.track(SelraTorAnalyticsEvent("stale", emptyMap(), threeDaysAgo))
        analytics.settle()
        analytics.track(SelraTorAnalyticsEvent("fresh", emptyMap(), threeDaysAgo + 86_400_000L))
        // stale, three days old, is gone, while fresh, about two days old, remains.
        assertEquals(listOf("fresh"), queuedNames())
    }

    @Test
    fun sizeLimitDropsOldestOrRejectsTheNewEvent() {
        join(config().copy(analyticsSamplingRate = 1.0))
        analytics.track(SelraTorAnalyticsEvent("first", emptyMap()))
        val firstSize = io { analytics.database!!.queueDao().getCurrentSizeInBytes() }.also { analytics.settle() }
        // The limit fits one event of this size but not two: if first took 400 bytes, the limit is
        // 799.
        val limit = firstSize * 2 - 1

        analytics.applyServerConfig(JSONObject("""{"persistence": {"max_offline_bytes": $limit, "eviction_policy": "drop_oldest"}}"""))
        analytics.track(SelraTorAnalyticsEvent("second", emptyMap()))
        // drop_oldest evicts first to make room for second.
        assertEquals(listOf("second"), queuedNames())

        analytics.applyServerConfig(JSONObject("""{"persistence": {"max_offline_bytes": $limit, "eviction_policy": "drop_newest"}}"""))
        analytics.track(SelraTorAnalyticsEvent("third", emptyMap()))
        // drop_newest refuses third and keeps second.
        assertEquals(listOf("second"), queuedNames())
    }

    @Test
    fun countLimitDropsOldestOrRejectsTheNewEvent() {
        join(config().copy(analyticsMaxQueueSize = 100))
        val now = System.currentTimeMillis()
        // Fills the queue to its limit of 100 through the DAO, with timestamps rising from old0 to
        // old99.
        io { (0 until 100).forEach { analytics.database!!.queueDao().insert(QueuedAnalyticsEventEntity(eventName = "old$it", propertiesJson = "{}", timestamp = now + it)) } }

        analytics.track(SelraTorAnalyticsEvent("kept", emptyMap(), now + 1000))
        var names = queuedNames()
        assertEquals(100, names.size)
        // At the limit the oldest row, old0, is evicted, so old1 comes first and kept comes last.
        assertEquals(listOf("old1", "kept"), listOf(names.first(), names.last()))

        analytics.applyServerConfig(JSONObject("""{"persistence": {"eviction_policy": "reject"}}"""))
        analytics.track(SelraTorAnalyticsEvent("rejected", emptyMap(), now + 2000))
        names = queuedNames()
        assertEquals(100, names.size)
        // Under reject the count stays at 100 and the new event is not stored.
        assertFalse("rejected" in names)
    }
}
