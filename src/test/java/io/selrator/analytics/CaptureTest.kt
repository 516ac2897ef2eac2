/*
 * Checks what SelraTorAnalytics captures once it is joined as an app joins it: deep links and
 * campaign attribution, the install referrer, stored attribution and its time window, taps and
 * their redaction, handled and uncaught exceptions, events that other modules emit on the bus, and
 * starting a registered replay module. Each test reads its results from the module's Room queue
 * through the AnalyticsTestBase helpers. Tests that need a server config start BackendStandIn
 * first and join with prefsFirst, so the config is fetched during the join. They close the back
 * end as soon as the join returns.
 */
package io.selrator.analytics

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import io.selrator.core.ReplayModuleInterface
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorAnalyticsEvent
import io.selrator.core.SelraTorConfig
import io.selrator.core.SelraTorEventBus
import io.selrator.core.SelraTorModule
import io.selrator.managers.ApiClient
import io.selrator.stubs.BackendStandIn
import io.selrator.stubs.InstallReferrerStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A replay module as an app would register it; it records what analytics hands it. */
class RecordingReplayModule : SelraTorModule, ReplayModuleInterface {
    override val name = "Replay"
    override val version = "test"
    /**
     * Null until analytics hands over the providers; the test calls them to read the current ids.
     */
    var anonProvider: (() -> String)? = null
    var userProvider: (() -> String?)? = null
    var application: Application? = null
    var sampleRate: Double? = null
    var maskAllInputs: Boolean? = null

    /**
     * The SelraTorModule members do nothing; they exist only so SelraTor.use accepts this module.
     */
    override fun setNetworkClient(client: ApiClient) {}
    override fun configure(config: SelraTorConfig) {}
    override fun onAllModulesReady(eventBus: SelraTorEventBus) {}
    override fun reset() {}
    override fun clearCache() {}

    override fun setIdentityProviders(anonProvider: () -> String, userProvider: () -> String?) {
        this.anonProvider = anonProvider
        this.userProvider = userProvider
    }

    override fun enableFromRemoteConfig(application: Application, sampleRate: Double, maskAllInputs: Boolean) {
        this.application = application
        this.sampleRate = sampleRate
        this.maskAllInputs = maskAllInputs
    }
}

class CaptureTest : AnalyticsTestBase() {
    /**
     * Runs pending layout first, then sends only an ACTION_UP at the view's centre. It is sent to
     * the window's callback rather than to the view, so it enters at the window, as a real touch
     * does.
     */
    private fun tap(view: View) {
        shadowOf(Looper.getMainLooper()).idle()
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        val now = SystemClock.uptimeMillis()
        val up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + view.width / 2f, at[1] + view.height / 2f, 0)
        (view.context as android.app.Activity).window.callback.dispatchTouchEvent(up)
    }

    /**
     * The backslash escapes Kotlin's string template, so the name compared is the literal one
     * starting with a dollar sign.
     */
    private fun taps() = queued().filter { it.eventName == "\$autocapture" }.map { JSONObject(it.propertiesJson) }

    @Test
    fun deepLinksAndCampaignAttribution() {
        join(sessions())
        // The link carries two utm parameters and an extra token parameter. The test expects the
        // token in query_params and absent from the campaign url.
        analytics.trackDeepLink(Intent(Intent.ACTION_VIEW, Uri.parse("shop://product/42?utm_source=news&utm_campaign=winter&token=s3cret")))
        // An https link is expected to be typed app_link, and its gclid to yield a second campaign
        // event.
        analytics.trackDeepLink(Uri.parse("https://shop.example/sale?gclid=abc"))

        val links = queued().filter { it.eventName == "\$deep_link" }.map { JSONObject(it.propertiesJson) }
        assertEquals(listOf("url_scheme", "app_link"), links.map { it.getString("link_type") })
        assertEquals("news", links[0].getString("utm_source"))
        assertEquals("s3cret", links[0].getJSONObject("query_params").getString("token"))
        assertEquals(Intent.ACTION_VIEW, links[0].getString("intent_action"))
        assertEquals("/sale", links[1].getString("path"))

        val campaigns = queued().filter { it.eventName == "\$campaign_source" }.map { JSONObject(it.propertiesJson) }
        assertEquals("shop://product/42?utm_source=news&utm_campaign=winter", campaigns[0].getString("url"))
        assertEquals("abc", campaigns[1].getString("gclid"))
        // A fresh tracker reads stored attribution. It still reports the first link's source after
        // the later gclid link, so the first touch is the one kept.
        val firstTouch = AttributionTracker(analytics, app)
        assertEquals("news", firstTouch.getSource())
        assertEquals(campaigns[0].getString("url"), firstTouch.attribution["url"])
    }

    @Test
    fun deepLinkTrackerRecognisesLinksAndCallsItsListener() {
        join()
        val heard = mutableListOf<Uri>()
        val links = DeepLinkTracker(analytics).apply { onDeepLink = { uri, _ -> heard += uri } }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("shop://cart"))
        // Only an ACTION_VIEW intent that carries data counts as a deep link; a send action or a
        // view without data does not.
        assertTrue(links.hasDeepLink(link))
        assertFalse(links.hasDeepLink(Intent(Intent.ACTION_SEND, Uri.parse("shop://cart"))))
        assertFalse(links.hasDeepLink(Intent(Intent.ACTION_VIEW)))
        links.trackIntent(link)
        // The intent without data is expected to reach neither the listener nor the queue, which
        // leaves one heard Uri and one queued event.
        links.trackIntent(Intent(Intent.ACTION_VIEW))
        assertEquals(listOf(Uri.parse("shop://cart")), heard)
        assertEquals(listOf("\$deep_link"), queuedNames())
    }

    @Test
    fun installReferrerGivesInstallAndPlayStoreSource() {
        // The referrer holds a parameter with no value, bare, which the test expects to be left
        // out of the install properties. The 100 is expected back as click_timestamp.
        InstallReferrerStandIn.install(app, "utm_source=ads&utm_medium=cpc&bare", 100, 200)
        join(sessions())
        analytics.fetchAttribution()
        // Runs the callbacks that were posted to the main looper, so the referrer result is
        // handled before the queue is read.
        shadowOf(Looper.getMainLooper()).idle()

        val install = props("\$install")
        assertEquals("play_store", install.getString("source"))
        assertEquals("cpc", install.getString("utm_medium"))
        assertEquals(100, install.getLong("click_timestamp"))
        assertFalse(install.has("bare"))
        val tracker = AttributionTracker(analytics, app)
        assertEquals("play_store", tracker.getSource())

        // A second fetch still leaves a single $install event, so the install is recorded only
        // once.
        analytics.fetchAttribution()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, queued().count { it.eventName == "\$install" })
    }

    @Test
    fun attributionWindowCustomDataAndClear() {
        join()
        val tracker = AttributionTracker(analytics, app)
        // The second setAttribution does not replace the first; a fresh tracker still reads
        // partner.
        tracker.setAttribution(mapOf("utm_source" to "partner"))
        tracker.setAttribution(mapOf("utm_source" to "later"))
        assertEquals("partner", AttributionTracker(analytics, app).getSource())

        tracker.clear()
        assertNull(AttributionTracker(analytics, app).getSource())

        // The timestamp is 31 days back, at 86,400,000 ms a day. A fresh tracker then reads an
        // empty map, so attribution that old is outside the window.
        val stale = JSONObject().put("utm_source", "old").put("timestamp", System.currentTimeMillis() - 31 * 86_400_000L)
        // commit writes synchronously, so the stale entry is stored before the next tracker reads
        // it.
        app.getSharedPreferences("selrator_attribution", 0).edit().putString("attribution_data", stale.toString()).commit()
        assertEquals(emptyMap<String, Any?>(), AttributionTracker(analytics, app).attribution)
    }

    @Test
    fun tapsAreCapturedMarkedOrRedacted() {
        join()
        // With maskAllInputs false, an ordinary input's text is kept; the password field is still
        // expected as ***.
        analytics.enableAutocapture(app, AutocaptureConfig(maskAllInputs = false))
        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        tap(shop.buy)
        tap(shop.hidden)
        tap(shop.note)
        tap(shop.password)
        // Four taps give three events: the hidden view produces none, and the password's text is
        // redacted.
        assertEquals(listOf("Buy", "gift", "***"), taps().map { it.getString("\$el_text") })
        assertEquals("Button", taps()[0].getString("\$view_class"))

        analytics.disableAutocapture()
        tap(shop.buy)
        // After disableAutocapture, a tap adds nothing, so the count stays at 3.
        assertEquals(3, taps().size)
    }

    @Test
    fun theServerAutocaptureBlockTurnsItOn() {
        // The server's autocapture block turns capture on without enableAutocapture being called.
        // Its mask_all_text makes even the button's text come back as ***.
        BackendStandIn(API_KEY, JSONObject("""{"autocapture": {"enabled": true, "mask_all_text": true}}""")).use {
            join(prefsFirst = true)
        }
        val shop = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        tap(shop.buy)
        assertEquals("***", taps().single().getString("\$el_text"))
    }

    @Test
    fun exceptionsAreCapturedByHandAndWhenUncaught() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        // Replaces the default handler with one that records what it receives. The module's
        // handler is expected to hand the crash on to it rather than to the test runner's.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            BackendStandIn(API_KEY, JSONObject("""{"error_tracking": {"autocapture": true}}""")).use {
                join(prefsFirst = true)
            }
            analytics.captureException(IllegalStateException("handled"), mapOf("screen" to "cart"))
            val crash = RuntimeException("crash")
            // Calls the handler that the server's error_tracking block had installed, as if the
            // crash had escaped the thread.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

            val exceptions = queued().map { JSONObject(it.propertiesJson) }
            assertEquals(listOf("manual", "uncaught"), exceptions.map { it.getString("\$exception_source") })
            // The manual capture is expected as handled and the uncaught one as not.
            assertEquals(listOf(true, false), exceptions.map { it.getBoolean("\$exception_handled") })
            assertEquals("cart", exceptions[0].getString("screen"))
            assertTrue(exceptions[1].getString("\$exception_stack_trace_raw").contains("RuntimeException: crash"))
            assertEquals(listOf<Throwable>(crash), handedOn)

            analytics.disableExceptionAutocapture()
            analytics.enableExceptionAutocapture()
            analytics.disableExceptionAutocapture()
            // After disable, enable and disable again, the crash is still handed on (2 received)
            // but no third event is queued.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(2, handedOn.size)
            assertEquals(2, queued().size)
        } finally {
            // Puts the runner's handler back even when an assertion fails, since it is
            // process-wide.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun eventsThatOtherModulesEmitAreTrackedOnce() {
        join()
        // The null coupon is expected to be left out, and no _internal key to appear. The event is
        // expected to be queued once, not once per bus delivery.
        SelraTorEventBus.emit("cart_viewed", mapOf("items" to 2, "coupon" to null))
        analytics.track(SelraTorAnalyticsEvent("purchase", emptyMap()))
        assertEquals(listOf("cart_viewed", "purchase"), queuedNames())
        val viewed = props("cart_viewed")
        assertEquals(2, viewed.getInt("items"))
        assertFalse(viewed.has("coupon") || viewed.has("_internal"))
    }

    @Test
    fun aRegisteredReplayModuleIsStartedFromTheServerConfig() {
        val replay = RecordingReplayModule()
        // Registered before join, so it is among the modules when the server config starts replay.
        SelraTor.use(replay)
        BackendStandIn(API_KEY, JSONObject("""{"session_replay": {"enabled": true, "sample_rate": 1.7, "mask_all_inputs": false}}""")).use {
            join(prefsFirst = true)
        }
        assertEquals(app, replay.application)
        // The server sent a sample_rate of 1.7; the module is expected to receive 1.0.
        assertEquals(1.0, replay.sampleRate!!, 0.0)
        assertEquals(false, replay.maskAllInputs)
        assertEquals(analytics.getAnonymousId(), replay.anonProvider!!())
        assertNull(replay.userProvider!!())
        analytics.identify("user-9")
        // The provider reads the current user each time it is called, so it sees the later
        // identify.
        assertEquals("user-9", replay.userProvider!!())
    }
}
