package io.selrator.analytics

import android.app.Application
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.core.SelraTorEventBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Joins SelraTorAnalytics as an app does and reads what reached its Room queue. Robolectric keeps
 * statics between tests, so each test starts with no modules, no bus subscribers and no database.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AnalyticsTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var analytics: SelraTorAnalytics

    @Before
    fun startClean() {
        SelraTor.modules.clear()
        (staticField(SelraTorEventBus::class.java, "subscribers").get(SelraTorEventBus) as MutableList<*>).clear()
        staticField(SelraTorAnalyticsDatabase::class.java, "INSTANCE").set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun stopAll() {
        val started = SelraTor.modules.filterIsInstance<SelraTorAnalytics>() + (if (::analytics.isInitialized) listOf(analytics) else emptyList())
        started.distinct().forEach { module ->
            module.settle()
            module.scope.cancel()
            module.database?.close()
        }
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    protected fun config(apiKey: String? = API_KEY) = SelraTorConfig(
        apiKey = apiKey,
        environment = SelraTorConfig.Environment.LOCAL,
        analyticsBatchSize = 1000
    )

    protected fun sessions() = config().copy(autoTrackSessions = true)

    /**
     * SelraTor.use, SelraTor.initialize, then initializeAutoTracking, as the README shows; with
     * prefsFirst, initializeAutoTracking comes first, so the start restores and caches the server
     * config and drains the queue.
     */
    protected fun join(
        config: SelraTorConfig = config(),
        prefsFirst: Boolean = false,
        beforeAutoTracking: SelraTorAnalytics.() -> Unit = {}
    ): SelraTorAnalytics {
        analytics = SelraTorAnalytics()
        SelraTor.use(analytics)
        if (prefsFirst) analytics.apply(beforeAutoTracking).initializeAutoTracking(app)
        SelraTor.initialize(app, config)
        if (!prefsFirst) analytics.apply(beforeAutoTracking).initializeAutoTracking(app)
        analytics.settle()
        return analytics
    }

    /** Waits for every background step of the module but its flush timer. */
    protected fun SelraTorAnalytics.settle() = runBlocking {
        while (true) {
            val pending = scope.coroutineContext.job.children.filter { it != flushJob }.toList()
            if (pending.isEmpty()) break
            pending.forEach { it.join() }
        }
    }

    protected fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    protected fun queued(module: SelraTorAnalytics = analytics): List<QueuedAnalyticsEventEntity> {
        module.settle()
        return io { module.database!!.queueDao().getAllPending() }
    }

    protected fun queuedNames() = queued().map { it.eventName }

    /** Properties of the one queued event with that name. */
    protected fun props(name: String): JSONObject = JSONObject(queued().single { it.eventName == name }.propertiesJson)

    internal fun deadLetters() = io { analytics.database!!.deadLetterDao().getAll() }

    private fun staticField(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    companion object {
        const val API_KEY = "test-api-key"
    }
}
