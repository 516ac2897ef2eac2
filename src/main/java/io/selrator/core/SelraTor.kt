/*
 * The SDK's entry point. The app registers its modules with use, then calls initialize once.
 */
package io.selrator.core

import android.content.Context
import io.selrator.managers.ApiClient

object SelraTor {
    val modules = mutableListOf<SelraTorModule>()

    fun use(module: SelraTorModule) {
        modules.add(module)
    }

    /**
     * Saves what AnalyticsSyncWorker needs to rebuild the SDK after the process ends, then hands
     * one ApiClient and the config to every module and tells them all that they are ready.
     */
    fun initialize(context: Context, config: SelraTorConfig) {
        context.getSharedPreferences("selrator_worker_prefs", Context.MODE_PRIVATE).edit()
            .putString("api_key", config.apiKey)
            .putString("environment", config.environment.name)
            .putBoolean("enable_logging", config.enableLogging)
            .apply()
        val client = ApiClient(config.apiKey, config)
        for (module in modules) {
            module.setNetworkClient(client)
            module.configure(config)
        }
        for (module in modules) module.onAllModulesReady(SelraTorEventBus)
    }
}
