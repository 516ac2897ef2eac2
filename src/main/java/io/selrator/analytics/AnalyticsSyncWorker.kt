/*
 * Flushes queued analytics from a background WorkManager job. It prefers the live analytics module
 * already registered with SelraTor. When no module is found, it rebuilds one from values saved in
 * the selrator_worker_prefs preferences, giving it a fresh ApiClient and config before flushing.
 * The result codes separate a permanent setup failure from a flush failure that can be retried.
 */
package io.selrator.analytics

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.managers.ApiClient

/**
 * WorkManager worker that flushes the offline analytics queue.
 * The worker reuses the in-process SelraTorAnalytics instance when
 * available; if the app was terminated and SelraTor is not yet
 * initialized, it reconstructs the analytics dependencies from
 * SharedPreferences.
 */
class AnalyticsSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val analytics = SelraTor.modules.find { it.name == "Analytics" } as? SelraTorAnalytics
        val instance = analytics ?: run {
            // App may have been terminated. Reconstruct dependencies from
            // the saved SharedPreferences.
            try {
                val prefs = applicationContext.getSharedPreferences(
                    "selrator_worker_prefs", Context.MODE_PRIVATE
                )
                // Without a saved API key nothing can be rebuilt, so this returns failure, which
                // WorkManager does not retry.
                val apiKey = prefs.getString("api_key", null) ?: return Result.failure()
                val envStr = prefs.getString("environment", "PRODUCTION") ?: "PRODUCTION"
                // An unknown or corrupt environment name falls back to PRODUCTION instead of
                // failing the job.
                val environment = try {
                    SelraTorConfig.Environment.valueOf(envStr)
                } catch (_: Exception) {
                    SelraTorConfig.Environment.PRODUCTION
                }
                val enableLogging = prefs.getBoolean("enable_logging", false)

                val config = SelraTorConfig(
                    apiKey = apiKey,
                    enableLogging = enableLogging,
                    environment = environment
                )
                val apiClient = ApiClient(apiKey, config)

                val freshAnalytics = SelraTorAnalytics()
                freshAnalytics.setNetworkClient(apiClient)
                freshAnalytics.configure(config)
                // Re-initialize auto-tracking after process restart.
                val app = applicationContext
                // Auto-tracking needs an Application. With any other Context type this step is
                // skipped and flushing still goes ahead.
                if (app is Application) {
                    freshAnalytics.initializeAutoTracking(app)
                }
                freshAnalytics
            } catch (e: Exception) {
                Log.e(
                    "AnalyticsSyncWorker",
                    "Failed to reconstruct analytics dependencies: ${e.message}"
                )
                return Result.failure()
            }
        }

        return try {
            instance.flush()
            Result.success()
        } catch (e: Exception) {
            // Any exception from flush returns retry so WorkManager schedules the job again,
            // unlike the failure results above.
            Result.retry()
        }
    }
}
