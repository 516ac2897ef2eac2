package io.selrator.core

/**
 * One analytics event; timestamp is epoch milliseconds.
 */
data class SelraTorAnalyticsEvent(
    val name: String,
    val properties: Map<String, Any>,
    val timestamp: Long = System.currentTimeMillis()
)
