/*
 * Reports exceptions as "$exception" analytics events, both uncaught ones and ones passed in by
 * callers. install chains a handler in front of the JVM default handler, and uninstall restores
 * the earlier handler.
 */
package io.selrator.analytics

import io.selrator.core.SelraTorAnalyticsEvent
import java.io.PrintWriter
import java.io.StringWriter

class ExceptionTracker(
    private val analytics: SelraTorAnalytics,
) {
    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    private var installed = false

    fun install() {
        // Repeated installs are ignored, so the handler never wraps itself.
        if (installed) return
        installed = true
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                analytics.track(buildEvent(throwable, handled = false, source = "uncaught"))
                analytics.flush()
            }
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    fun uninstall() {
        if (!installed) return
        installed = false
        // The earlier handler is restored only while some default handler is set.
        if (Thread.getDefaultUncaughtExceptionHandler() != null) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
        previousHandler = null
    }

    fun capture(throwable: Throwable, properties: Map<String, Any> = emptyMap()) {
        analytics.track(buildEvent(throwable, handled = true, source = "manual", extra = properties))
    }

    companion object {
        fun buildEvent(
            throwable: Throwable,
            handled: Boolean,
            source: String,
            extra: Map<String, Any> = emptyMap(),
        ): SelraTorAnalyticsEvent {
            val properties = mutableMapOf<String, Any>(
                "\$exception_type" to throwable.javaClass.name,
                "\$exception_message" to (throwable.message ?: ""),
                "\$exception_stack_trace_raw" to stackTraceString(throwable),
                "\$exception_handled" to handled,
                "\$exception_source" to source,
            )
            // Extra properties go in after the built keys, so they can override the "$exception_"
            // values.
            properties.putAll(extra)
            return SelraTorAnalyticsEvent("\$exception", properties)
        }

        /**
         * The printed trace includes the chain of causes.
         */
        private fun stackTraceString(throwable: Throwable): String =
            StringWriter().also { writer ->
                PrintWriter(writer).use { printer -> throwable.printStackTrace(printer) }
            }.toString()
    }
}
