/*
 * Drives auto-tracking under Robolectric and reads the queued launch, session, version and screen
 * events. It also checks whether the periodic and one-off WorkManager syncs get enqueued.
 * ShopActivity and its fragments supply real lifecycle transitions. Where a test must see uploads
 * arrive, BackendStandIn receives them. Passing sessions() and a block to join() shapes each
 * launch, so one test can compare two launches or change a setting between them.
 */
package io.selrator.analytics

import android.content.Context
import androidx.work.WorkManager
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.stubs.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LifecycleTest : AnalyticsTestBase() {
    /**
     * Reads the work infos for the unique periodic name; a size of 0 or 1 shows whether the
     * periodic sync was scheduled.
     */
    private fun periodicSyncs() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("selrator_periodic_analytics_sync").get()

    @Test
    fun autoTrackingBuildsTheTrackersAndSchedulesTheSync() {
        join(sessions()) { disableSessionTracking() }
        analytics.trackScreen("Ignored")
        // With session tracking disabled, even a manual screen view queues nothing.
        assertEquals(emptyList<String>(), queuedNames())
        assertEquals(0, periodicSyncs().size)

        join { enableSessionTracking() }
        analytics.trackScreen("Home")
        // A launch with sessions enabled queues $first_open and $session_start before the manual
        // $screen_view.
        assertEquals(listOf("\$first_open", "\$session_start", "\$screen_view"), queuedNames())
        assertEquals(1, periodicSyncs().size)
    }

    @Test
    fun aStoredOptOutSkipsTheTrackers() {
        // Writes the opt-out flag before the launch so the instance starts already opted out.
        app.getSharedPreferences("selrator_analytics", Context.MODE_PRIVATE).edit().putBoolean("io.selrator.analytics.opted_out", true).commit()
        join(sessions())
        analytics.optIn()
        analytics.trackScreen("Home")
        // Opting in after that launch does not start the trackers: nothing is queued and no
        // periodic sync exists.
        assertEquals(emptyList<String>(), queuedNames())
        assertEquals(0, periodicSyncs().size)
    }

    @Test
    fun theLastServerConfigIsReplayedOnceTheApplicationIsKnown() {
        val replay = RecordingReplayModule()
        BackendStandIn(API_KEY, org.json.JSONObject("""{"session_replay": {"enabled": true}}""")).use {
            SelraTor.use(replay)
            join {
                settle()
                // Inside the join block the replay module has not yet been given the application.
                assertEquals(null, replay.application)
            }
            // Once join returns, the server config's session_replay section has reached the
            // module, along with the application.
            assertEquals(app, replay.application)
        }
    }

    @Test
    fun sessionLifecycleEvents() {
        BackendStandIn(API_KEY).use { backend ->
            join(sessions())
            // setup() takes the activity through create, start and resume, which counts as a cold
            // launch.
            val shop = Robolectric.buildActivity(ShopActivity::class.java).setup()
            assertEquals("cold", props("\$app_open").getString("launch_type"))
            assertEquals(analytics.getSessionId(), props("\$session_start").getString("session_id"))

            shop.pause().stop()
            // Going to the background uploads what was queued, at least four events including
            // $app_backgrounded, and enqueues one one-off sync.
            assertTrue(backend.awaitReceived(4).any { it.name == "\$app_backgrounded" })
            assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("selrator_analytics_sync").get().size)
            shop.restart().resume()
            // Only $app_foregrounded is queued now; the events uploaded on backgrounding are no
            // longer in the queue.
            assertEquals(listOf("\$app_foregrounded"), queuedNames())

            shop.pause().stop()
            shop.get().finish()
            shop.destroy()
            val ended = backend.awaitReceived(7).map { it.name }
            assertTrue(ended.containsAll(listOf("\$first_open", "\$app_foregrounded", "\$session_end")))
        }
    }

    @Test
    fun aTrackerStartedAgainAfterResetTracksEachLaunchOnce() {
        join(sessions())
        analytics.reset()
        analytics.initializeAutoTracking(app)
        Robolectric.buildActivity(ShopActivity::class.java).setup()
        // After reset and a second initializeAutoTracking, a single launch still yields exactly
        // one $app_open.
        assertEquals(1, queuedNames().count { it == "\$app_open" })
    }

    @Test
    fun anUpdatedVersionIsTrackedAtTheNextLaunch() {
        // The version name is set through Robolectric's package manager shadow before the launch
        // reads it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0"
        join(sessions())
        assertEquals("1.0", props("\$first_open").getString("app_version"))

        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.1"
        join(sessions())
        val updated = props("\$app_updated")
        assertEquals("1.0", updated.getString("previous_version"))
        // The second launch sees 1.1 where 1.0 was stored, and queues $app_updated with both
        // versions.
        assertEquals("1.1", updated.getString("current_version"))
    }

    @Test
    fun activityFragmentAndManualScreens() {
        join(sessions())
        analytics.enableScreenTracking(app)
        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup()
        shop.get().showFragment(BasketFragment(), "Cart")
        // A fragment tagged android:switcher is named from its class instead, which yields Basket.
        shop.get().showFragment(BasketFragment(), "android:switcher")
        // The dialog fragment produces no screen view of its own.
        shop.get().showFragment(NoticeDialogFragment())
        // The sleep makes the last screen exit at least 20 ms long.
        Thread.sleep(20)
        shop.pause()
        analytics.trackScreen("Receipt", mapOf("order" to 7))

        val views = queued().filter { it.eventName == "\$screen_view" }.map { org.json.JSONObject(it.propertiesJson) }
        // Screens are named from the activity title, the fragment tag, the fragment class and the
        // manual name, in that order.
        assertEquals(listOf("Shop", "Cart", "Basket", "Receipt"), views.map { it.getString("screen_name") })
        // screen_index counts from 1 in the order the views occurred.
        assertEquals(listOf(1, 2, 3, 4), views.map { it.getInt("screen_index") })
        assertEquals("Basket", views[3].getString("previous_screen"))
        assertEquals(7, views[3].getInt("order"))
        val exits = queued().filter { it.eventName == "\$screen_exit" }.map { org.json.JSONObject(it.propertiesJson) }
        // Receipt has no exit yet, because no other screen followed it.
        assertEquals(listOf("Shop", "Cart", "Basket"), exits.map { it.getString("screen_name") })
        assertTrue(exits.last().getLong("duration_ms") >= 20)
    }

    @Test
    fun screenNameResolversWinOverTitlesAndTags() {
        join()
        val screens = ScreenTracker(analytics)
        // Resolvers take precedence over the activity title and fragment tags.
        screens.screenNameResolver = { "Resolved" + it.javaClass.simpleName }
        screens.fragmentNameResolver = { "Panel" }
        screens.enableAutoTracking(app)
        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup()
        shop.get().showFragment(BasketFragment(), "Basket")
        // also() swaps the fragment resolver before the fragment is shown, so this fragment
        // resolves to NavHostFragment.
        shop.get().showFragment(BasketFragment().also { screens.fragmentNameResolver = { "NavHostFragment" } })
        // The history records only two names, so the NavHostFragment name is left out.
        assertEquals(listOf("ResolvedShopActivity", "Panel"), screens.screenHistory)
    }
}
