/*
 * The app's SDK settings. Every nullable override left null lets the server config decide.
 */
package io.selrator.core

data class SelraTorConfig(
    val apiKey: String?,
    val environment: Environment = Environment.PRODUCTION,
    val enableLogging: Boolean = false,
    val analyticsEnabled: Boolean? = null,
    val analyticsFlushInterval: Long? = null,
    val analyticsBatchSize: Int? = null,
    val analyticsMaxQueueSize: Int? = null,
    val analyticsSessionTimeout: Int? = null,
    val analyticsSamplingRate: Double? = null,
    val autoTrackSessions: Boolean? = null,
    val autoTrackScreenViews: Boolean? = null,
    val exceptionAutocapture: Boolean? = null,
    val autocaptureEnabled: Boolean? = null,
    val sessionReplayEnabled: Boolean? = null,
    val personProfiles: PersonProfiles? = null
) {
    /**
     * The back end each environment talks to; a function name is appended to baseUrl.
     * LOCAL is a back end on this machine, for tests and the example.
     */
    enum class Environment(val baseUrl: String) {
        PRODUCTION("https://api.selrator.io/functions/v1/"),
        LOCAL("http://localhost:8787/functions/v1/")
    }

    enum class PersonProfiles { ALWAYS, IDENTIFIED_ONLY, NEVER }
}
