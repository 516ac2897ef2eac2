package io.selrator.analytics

/**
 * Configuration options for autocapture behavior
 */
data class AutocaptureConfig(
    /**
     * Enable autocapture
     */
    val enabled: Boolean = false,

    /**
     * Mask all text in captured views
     */
    val maskAllText: Boolean = false,

    /**
     * Mask all input values
     */
    val maskAllInputs: Boolean = true,

    /**
     * List of view class names to ignore during autocapture
     */
    val ignoreClasses: List<String> = emptyList()
)
