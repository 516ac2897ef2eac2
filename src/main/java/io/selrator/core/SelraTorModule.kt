/*
 * A feature module of the SDK. The app registers it with SelraTor.use; SelraTor.initialize then
 * hands it the network client and the config, and calls onAllModulesReady once every module has
 * both.
 */
package io.selrator.core

import io.selrator.managers.ApiClient

interface SelraTorModule {
    val name: String
    val version: String

    fun setNetworkClient(client: ApiClient)
    fun configure(config: SelraTorConfig)
    fun onAllModulesReady(eventBus: SelraTorEventBus)
    fun reset()
    fun clearCache()
}
