/*
 * Checks identity and profile handling on the analytics object. identify, alias and reset move the
 * distinct id and queue $identify or $create_alias events. Super properties merge and, across a
 * relaunch, keep only their flat values. Each profile call queues a $user_update, and a group is
 * added to later events. Opt-out, clearCache and reset each drop a different part of the stored
 * state. Every test calls join() before touching analytics, and a second join() models a relaunch
 * whose result is read back.
 */
package io.selrator.analytics

import io.selrator.core.SelraTorAnalyticsEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class IdentityTest : AnalyticsTestBase() {

    @Test
    fun identifyAliasAndResetIdentity() {
        join()
        val deviceId = analytics.getDeviceId()
        // Before any identify, the anonymous id and the device id are the same value.
        assertEquals(deviceId, analytics.getAnonymousId())

        // The caller's user_id "forged" does not win: the assertions below expect user_id to be
        // the identified id, user-1.
        analytics.identify("user-1", mapOf("plan" to "pro", "user_id" to "forged"))
        val identified = props("\$identify")
        assertEquals("user-1", identified.getString("user_id"))
        assertEquals("user-1", identified.getString("\$distinct_id"))
        assertEquals("pro", identified.getString("plan"))
        assertEquals("user-1", analytics.getDistinctId())

        // The first argument is the new alias and the second the id it is linked to: $alias
        // carries user-1-new and $distinct_id carries guest-7.
        analytics.alias("user-1-new", "guest-7")
        assertEquals("user-1-new", props("\$create_alias").getString("\$alias"))
        assertEquals("guest-7", props("\$create_alias").getString("\$distinct_id"))

        analytics.resetIdentity()
        analytics.identify("user-2")
        // Two $identify events are still queued here, so resetIdentity changes the identity
        // without clearing events that are already queued.
        assertEquals(2, queued().count { it.eventName == "\$identify" })
        analytics.resetIdentity()
        // After a reset the distinct id falls back to the device id, and the device id itself
        // survives the relaunch.
        assertEquals(deviceId, analytics.getDistinctId())
        assertEquals(deviceId, join().getDeviceId())
    }

    @Test
    fun superPropertiesAndTheirPersistence() {
        join()
        analytics.registerSuperProperties(mapOf("plan" to "free", "nested" to mapOf("a" to 1)))
        // The "once" variant leaves the existing plan "free" untouched but adds the new key
        // first_seen.
        analytics.registerSuperPropertiesOnce(mapOf("plan" to "pro", "first_seen" to "today"))
        analytics.registerSuperProperties(mapOf("theme" to "dark"))
        analytics.unregisterSuperProperty("theme")
        // unregisterSuperProperty removed theme, so only the three remaining keys are left.
        assertEquals(mapOf("plan" to "free", "nested" to mapOf("a" to 1), "first_seen" to "today"), analytics.getSuperProperties())

        val restarted = join()
        // After the relaunch the nested map is gone, while the flat values plan and first_seen
        // persist.
        assertEquals(mapOf("plan" to "free", "first_seen" to "today"), restarted.getSuperProperties())
        restarted.clearSuperProperties()
        // Clearing is persisted too: the next launch starts with no super properties.
        assertEquals(emptyMap<String, Any>(), join().getSuperProperties())
    }

    @Test
    fun userProfileUpdates() {
        join()
        analytics.setUserProperty("name", "Ada")
        analytics.setUserProperties(mapOf("age" to 36, "city" to "London"))
        analytics.setUserPropertyOnce("signup", "2026-12-17")
        analytics.incrementUserProperty("logins", 2.0)
        analytics.appendToUserProperty("tags", "beta")
        analytics.unionUserProperty("devices", listOf("phone", "tablet"))
        analytics.unsetUserProperties(listOf("old"))

        val updates = queued().map { JSONObject(it.propertiesJson) }
        // Collects the object stored under op from each update, then requires exactly one of them
        // to hold key; single throws on zero or several matches.
        fun update(op: String, key: String) = updates.mapNotNull { it.optJSONObject(op) }.single { it.has(key) }.get(key)
        assertEquals("Ada", update("\$set", "name"))
        assertEquals(36, update("\$set", "age"))
        assertEquals("2026-12-17", update("\$set_once", "signup"))
        // The increment was passed as 2.0 but reads back from the JSON as the integer 2.
        assertEquals(2, update("\$add", "logins"))
        assertEquals("beta", update("\$append", "tags"))
        // The union keeps list order, so index 1 is the second element passed, tablet.
        assertEquals("tablet", (update("\$union", "devices") as org.json.JSONArray).getString(1))
        assertEquals("old", updates.single { it.has("\$unset") }.getJSONArray("\$unset").getString(0))
        // Seven profile calls queue seven $user_update events, one per call, even the call that
        // sets two keys.
        assertEquals(List(7) { "\$user_update" }, queuedNames())
    }

    @Test
    fun groupsJoinEveryLaterEvent() {
        join()
        analytics.setGroup("company", "acme")
        analytics.setGroupProperties("company", "acme", mapOf("seats" to 10))
        // settle() separates the group calls from the track, so the queued group events come
        // before report.
        analytics.settle()
        analytics.track(SelraTorAnalyticsEvent("report", emptyMap()))

        val identify = props("\$group_identify")
        assertEquals("company", identify.getString("\$group_type"))
        assertEquals("acme", identify.getString("\$group_id"))
        assertEquals(10, props("\$group_update").getJSONObject("\$set").getInt("seats"))
        // A later event carries the group as a $group_<type> property whose value is the group id.
        assertEquals("acme", props("report").getString("\$group_company"))
    }

    @Test
    fun optOutClearsTheQueueDropsEventsAndHoldsAtTheNextLaunch() {
        join()
        analytics.track(SelraTorAnalyticsEvent("before", emptyMap()))
        analytics.settle()
        analytics.optOut()
        analytics.track(SelraTorAnalyticsEvent("while_out", emptyMap()))
        assertTrue(analytics.hasOptedOut())
        // Opting out emptied the queue, removing before as well as dropping while_out.
        assertEquals(emptyList<String>(), queuedNames())

        val relaunched = join()
        // The opt-out is stored, so the relaunched instance starts opted out.
        assertTrue(relaunched.hasOptedOut())
        relaunched.optIn()
        relaunched.track(SelraTorAnalyticsEvent("after", emptyMap()))
        assertFalse(relaunched.hasOptedOut())
        // After opting in, only the new event is queued; nothing dropped earlier comes back.
        assertEquals(listOf("after"), queuedNames())
    }

    @Test
    fun optOutKeepsTheQueueWhenTheServerSaysSo() {
        join()
        // A server config with clear_on_opt_out false keeps already queued events when the user
        // opts out.
        analytics.applyServerConfig(JSONObject("""{"privacy": {"clear_on_opt_out": false}}"""))
        analytics.track(SelraTorAnalyticsEvent("kept", emptyMap()))
        analytics.settle()
        analytics.optOut()
        assertEquals(listOf("kept"), queuedNames())
    }

    @Test
    fun resetWipesStateWhileClearCacheKeepsTheQueue() {
        join()
        analytics.identify("user-1")
        analytics.registerSuperProperties(mapOf("plan" to "pro"))
        analytics.timeEvent("upload")
        analytics.clearCache()
        analytics.track(SelraTorAnalyticsEvent("upload", emptyMap()))
        assertEquals(emptyMap<String, Any>(), analytics.getSuperProperties())
        // clearCache also dropped the pending timer, so upload has no $duration.
        assertFalse(props("upload").has("\$duration"))
        // The queue survives clearCache: the earlier $identify is still there.
        assertEquals(listOf("\$identify", "upload"), queuedNames())

        // A dead-letter row is seeded so the test can show that reset wipes dead letters too.
        io { analytics.database!!.deadLetterDao().insert(DeadLetterAnalyticsEventEntity(eventName = "dead", propertiesJson = "{}", timestamp = 0, movedAt = 0, reason = "test")) }
        analytics.registerSuperProperties(mapOf("plan" to "pro"))
        val deviceId = analytics.getDeviceId()
        analytics.reset()
        assertEquals(emptyList<String>(), queuedNames())
        assertEquals(0, deadLetters().size)
        assertEquals(emptyMap<String, Any>(), join().getSuperProperties())
        // reset keeps the device id and makes it the distinct id again, dropping user-1.
        assertEquals(deviceId, analytics.getDistinctId())
        assertNotEquals("user-1", analytics.getDistinctId())
    }
}
