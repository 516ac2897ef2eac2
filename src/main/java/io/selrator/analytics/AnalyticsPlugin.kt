package io.selrator.analytics

import io.selrator.core.SelraTorAnalyticsEvent

/**
 * Plugin interface for customizing event processing
 */
interface AnalyticsPlugin {
    /**
     * Process an event before it's sent
     * @return The processed event, or null to drop the event
     */
    fun process(event: SelraTorAnalyticsEvent): SelraTorAnalyticsEvent?
}
