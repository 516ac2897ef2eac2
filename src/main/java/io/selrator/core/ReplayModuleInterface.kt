/*
 * A session replay module that the app registers; analytics hands it the identity providers and
 * starts it from the server config.
 */
package io.selrator.core

import android.app.Application

interface ReplayModuleInterface {
    fun setIdentityProviders(anonProvider: () -> String, userProvider: () -> String?)
    fun enableFromRemoteConfig(application: Application, sampleRate: Double, maskAllInputs: Boolean)
}
