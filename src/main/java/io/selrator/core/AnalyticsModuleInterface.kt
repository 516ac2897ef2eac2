/*
 * What other modules may ask of the analytics module.
 */
package io.selrator.core

interface AnalyticsModuleInterface {
    fun track(event: SelraTorAnalyticsEvent)
    fun identify(userId: String)
    fun resetIdentity()
    fun flush()
}
