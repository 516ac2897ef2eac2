/*
 * Checks AnalyticsSyncWorker and sync scheduling. The worker is built with WorkManager's testing
 * builder and run directly, first with the analytics module registered and then after
 * SelraTor.modules is cleared. BackendStandIn shows that each upload arrives. Without a saved API
 * key the worker fails. Repeated schedule calls leave one pending item per unique work name.
 */
package io.selrator.analytics

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorAnalyticsEvent
import io.selrator.stubs.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SyncWorkerTest : AnalyticsTestBase() {

    /**
     * doWork is awaited on the test thread through runBlocking, outside WorkManager's scheduling.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<AnalyticsSyncWorker>(app).build().doWork() }

    @Test
    fun workerFlushesThroughTheRegisteredModuleOrRebuildsOne() {
        BackendStandIn(API_KEY).use { backend ->
            join()
            analytics.track(SelraTorAnalyticsEvent("live", emptyMap()))
            analytics.settle()
            assertEquals(ListenableWorker.Result.success(), runWorker())
            analytics.settle()
            assertEquals("live", backend.awaitReceived(1).single().name)

            analytics.track(SelraTorAnalyticsEvent("after_restart", emptyMap()))
            analytics.settle()
            // With no module registered, the worker must build its own instance, and that instance
            // still uploads the queued event.
            SelraTor.modules.clear()
            assertEquals(ListenableWorker.Result.success(), runWorker())
            assertEquals("after_restart", backend.awaitReceived(2)[1].name)
        }
    }

    @Test
    fun workerFailsWithoutASavedApiKey() {
        // Only the environment is saved, with no API key, so the worker returns failure.
        app.getSharedPreferences("selrator_worker_prefs", Context.MODE_PRIVATE).edit().putString("environment", "LOCAL").commit()
        assertEquals(ListenableWorker.Result.failure(), runWorker())
    }

    @Test
    fun syncsAreEnqueuedAsUniqueWork() {
        join()
        analytics.schedulePeriodicSync(app)
        analytics.scheduleBackgroundSync(app)
        // Scheduling the one-off sync twice still leaves a single unfinished item under the unique
        // name.
        analytics.scheduleBackgroundSync(app)
        val workManager = WorkManager.getInstance(app)
        val periodic = workManager.getWorkInfosForUniqueWork("selrator_periodic_analytics_sync").get()
        val once = workManager.getWorkInfosForUniqueWork("selrator_analytics_sync").get()
        assertEquals(WorkInfo.State.ENQUEUED, periodic.single().state)
        // Finished entries may remain under the name, so only the unfinished one is checked.
        assertEquals(WorkInfo.State.ENQUEUED, once.single { !it.state.isFinished }.state)
    }
}
