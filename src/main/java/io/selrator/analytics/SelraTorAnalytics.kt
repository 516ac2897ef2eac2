/*
 * Collects analytics events in one module: it merges super, event and device properties into each
 * event, runs the result through plugins, rebroadcasts it on the event bus, and stores it in a
 * local database queue that is trimmed by age, byte size and count. Settings are resolved into the
 * volatile resolved* fields from three layers: client overrides from SelraTorConfig, then a cached
 * or fetched server config, then defaults. configure sets up the scope, the flush timer and the
 * remote fetch. initializeAutoTracking supplies the Application, SharedPreferences and database;
 * until it runs, events are not stored and identity lives only in memory. Flushes send queued
 * events in batches to the ingest endpoint, optionally gzipped, and classify each failure as
 * transient or terminal.
 */
package io.selrator.analytics

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import io.selrator.core.AnalyticsModuleInterface
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorAnalyticsEvent
import io.selrator.core.SelraTorConfig
import io.selrator.core.SelraTorEventBus
import io.selrator.core.SelraTorModule
import io.selrator.core.ReplayModuleInterface
import io.selrator.core.network.NetworkException
import io.selrator.managers.ApiClient
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * SelraTor Analytics Module for Android.
 * Provides event tracking, session management and auto-tracking.
 */
class SelraTorAnalytics : SelraTorModule, AnalyticsModuleInterface {
    override val name = "Analytics"
    /**
     * Sent as sdk_version in every batch and printed in the configure log.
     */
    override val version = "1.0.0"

    /**
     * Null until configure runs; logging and override checks read it through safe calls, so before
     * then they stay silent and fall back to defaults.
     */
    internal var config: SelraTorConfig? = null
    /**
     * Set by setNetworkClient; without it fetchRemoteConfig does nothing and sendBatch reports a
     * transient error.
     */
    private var network: ApiClient? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; configure and
     * reset both replace this scope. Its work runs one task at a time in launch order, so a flush
     * sees every event that was tracked before it.
     */
    internal var scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())
    /**
     * Handle to the periodic flush loop, so startFlushTimer can cancel a running loop before it
     * starts another.
     */
    internal var flushJob: Job? = null
    
    /**
     * Null until initializeAutoTracking; while null, opt-out state, userId and super properties
     * are not persisted, and getDeviceId falls back to an in-memory ID.
     */
    internal var prefs: SharedPreferences? = null
    /**
     * Null until initializeAutoTracking; while null, the background step in track returns before
     * inserting and flush returns at once, so events tracked earlier are not kept.
     */
    internal var database: SelraTorAnalyticsDatabase? = null
    /**
     * Needed by autocapture and session replay started from the server config; both skip
     * themselves while this is null.
     */
    private var hostApplication: Application? = null

    /**
     * Last config passed to applyCaptureFeatures; initializeAutoTracking replays it once the
     * Application is known.
     */
    private var lastServerConfig: JSONObject? = null

    // MARK: - Dynamic Remote Settings (resolved — client overrides > server > defaults)
    @Volatile internal var resolvedBatchSize: Int = 20
    /**
     * Server-only value with no client override and no lower bound.
     */
    @Volatile internal var resolvedMaxBatchPerRequest: Int = 50
    @Volatile private var resolvedMaxQueueSize: Int = 1000
    /**
     * Milliseconds, so 30000 is 30 seconds; every writer raises values below 10000 to 10000.
     */
    @Volatile internal var resolvedFlushInterval: Long = 30000L
    /**
     * Server-only and applied without a bound.
     */
    @Volatile internal var resolvedMaxRetries: Int = 3
    @Volatile internal var resolvedAnalyticsEnabled: Boolean = true
    /**
     * Kept in 0.0..1.0; track drops an event when a random draw exceeds it.
     */
    @Volatile private var resolvedSamplingRate: Double = 1.0
    @Volatile private var resolvedSessionTimeout: Int = 300
    @Volatile private var resolvedIpTracking: Boolean = true
    @Volatile private var resolvedDeviceInfo: Boolean = true
    @Volatile private var resolvedAnonymizeIp: Boolean = false
    @Volatile private var resolvedClearOnOptOut: Boolean = true
    @Volatile private var resolvedFlushOnBackground: Boolean = true
    @Volatile private var resolvedFlushOnClose: Boolean = true
    @Volatile private var resolvedMaxOfflineDays: Int = 7
    /**
     * Bytes: 10485760 is 10 × 1024 × 1024.
     */
    @Volatile private var resolvedMaxOfflineBytes: Int = 10485760
    /**
     * Only the exact string drop_oldest evicts stored events; any other value makes track reject
     * new events once a size or count limit is reached.
     */
    @Volatile private var resolvedEvictionPolicy: String = "drop_oldest"
    /**
     * When true, sendBatch gzips the JSON body and posts raw bytes with a Content-Encoding header.
     */
    @Volatile private var resolvedUseGzip: Boolean = true
    @Volatile private var resolvedRequestTimeout: Int = 30

    // Persistence keys
    private val persistenceKey = "io.selrator.analytics.pending_events"
    private val optOutKey = "io.selrator.analytics.opted_out"
    private val superPropertiesKey = "io.selrator.analytics.super_properties"
    /**
     * Key under which restoreCachedServerConfig reads the cached server JSON; being internal, it
     * is visible to the rest of the module.
     */
    internal val sdkConfigCacheKey = "io.selrator.analytics.sdk_config_cache"

    // Session state
    @Volatile private var sessionId: String = generateSessionId()
    /**
     * False until initializeAutoTracking loads the stored flag, so a saved opt-out does not block
     * calls made before that point.
     */
    @Volatile private var _optedOut: Boolean = false

    // Super properties store
    private val superPropertyStore = Collections.synchronizedMap(mutableMapOf<String, Any>())

    // Trackers
    private var autoTracker: AutoTracker? = null
    private var screenTracker: ScreenTracker? = null
    private var attributionTracker: AttributionTracker? = null
    private var deepLinkTracker: DeepLinkTracker? = null
    /**
     * Replaced rather than reused by enableAutocapture; while it is non-null, the server config
     * will not start a second tracker.
     */
    private var autocaptureTracker: AutocaptureTracker? = null
    /**
     * Created lazily by either enableExceptionAutocapture or captureException; only the first of
     * these installs it.
     */
    private var exceptionTracker: ExceptionTracker? = null

    // Auto-tracking flags (set from server config unless overridden in SelraTorConfig)
    var autoTrackingEnabled = false
    /**
     * applyServerConfig may set both flags when the matching SelraTorConfig field is null;
     * initializeAutoTracking reads them once, when it builds the trackers.
     */
    var screenTrackingEnabled = false

    // MARK: - Device ID
    private val deviceIdKey = "io.selrator.analytics.device_id"
    private val userIdKey = "io.selrator.analytics.user_id"
    /**
     * Covers the period before prefs exists, so the same ID is reused and later persisted; reset
     * clears it.
     */
    @Volatile private var inMemoryDeviceId: String? = null

    // MARK: - Timed Events
    private val timedEvents = Collections.synchronizedMap(mutableMapOf<String, Long>())

    // MARK: - Property Caps
    private val maxPropertyKeys = 255
    /**
     * Top-level properties count as depth 0, so any map reached at depth 3 or deeper is replaced
     * with an empty map.
     */
    private val maxNestingDepth = 3

    // MARK: - Plugin System
    private val plugins = mutableListOf<AnalyticsPlugin>()

    /**
     * Outcome of sendBatch. TransientError covers failures that may succeed on a later attempt: a
     * missing network client, HTTP 429 or 5xx, and IOException. TerminalError covers everything
     * else.
     */
    sealed class FlushResult {
        object Success : FlushResult()
        data class TransientError(val message: String) : FlushResult()
        data class TerminalError(val message: String) : FlushResult()
    }

    /**
     * fetchRemoteConfig runs only from configure and returns when network is null, so the client
     * must be set before configure for the remote fetch to happen.
     */
    override fun setNetworkClient(client: ApiClient) {
        this.network = client
    }

    /**
     * Order matters here. Client overrides are applied before the cached server config, so
     * applyServerConfig can see which fields the developer set and leave them alone. The scope is
     * rebuilt before flush and the timer launch into it.
     */
    override fun configure(config: SelraTorConfig) {
        this.config = config
        applyClientOverrides(config)

        // Restore the cached server config when prefs is already available.
        // Before initializeAutoTracking() prefs is null and nothing is restored.
        restoreCachedServerConfig()

        // Use a supervisor, IO-dispatching ongoing scope for background operations
        scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())

        // The database exists only after initializeAutoTracking, so a queue left from an earlier
        // launch is drained here only when configure runs after that call.
        if (database != null) {
            // Drain queue on start
            flush()
        }

        // The loop waits one resolvedFlushInterval before its first flush.
        startFlushTimer()

        // Fetch remote config
        fetchRemoteConfig()

        if (config.enableLogging) {
            println("[SelraTor Analytics] Configured v$version — enabled: $resolvedAnalyticsEnabled, flush: ${resolvedFlushInterval}ms, batch: $resolvedBatchSize")
        }
    }

    /**
     * Applies client-side config overrides from [SelraTorConfig].
     * Server values never replace a field set here.
     */
    private fun applyClientOverrides(config: SelraTorConfig) {
        // Overrides get the same floors the server path uses: flush interval at least 10000 ms,
        // batch size at least 5, queue size at least 100, sampling rate clamped to 0.0..1.0.
        // Example: analyticsBatchSize = 2 resolves to 5.
        config.analyticsEnabled?.let { resolvedAnalyticsEnabled = it }
        config.analyticsFlushInterval?.let { resolvedFlushInterval = it.coerceAtLeast(10000L) }
        config.analyticsBatchSize?.let { resolvedBatchSize = it.coerceAtLeast(5) }
        config.analyticsMaxQueueSize?.let { resolvedMaxQueueSize = it.coerceAtLeast(100) }
        // Session timeout override is stored as given, with no floor.
        config.analyticsSessionTimeout?.let { resolvedSessionTimeout = it }
        config.analyticsSamplingRate?.let { resolvedSamplingRate = it.coerceIn(0.0, 1.0) }
        config.autoTrackSessions?.let { autoTrackingEnabled = it }
        config.autoTrackScreenViews?.let { screenTrackingEnabled = it }
    }

    /**
     * Fetches server-controlled SDK settings in the background using `config.apiKey`.
     */
    private fun fetchRemoteConfig() {
        // If the network client, config or API key is missing, the call ends silently and the
        // cached or default settings stay in force.
        val net = network ?: return
        val cfg = config ?: return
        val apiKey = cfg.apiKey ?: return

        // Runs on the IO scope, so configure returns without waiting on the network.
        scope.launch {
            fetchRemoteConfigFrom(net, apiKey)
        }
    }

    /**
     * Applies the server SDK config.
     *
     * - Time/count values from the server fill any field the client did NOT override
     *   (overrides took effect in [applyClientOverrides]).
     * - Privacy / persistence / network fields are server-controlled and always applied.
     */
    internal fun applyServerConfig(data: JSONObject) {
        // Returns before any change when configure has not run, because every override check below
        // needs the client config.
        val cfg = config ?: return

        // ── Analytics settings ────────────────────────────────────────────────
        data.optJSONObject("analytics")?.let { analytics ->
            if (cfg.analyticsEnabled == null) resolvedAnalyticsEnabled = analytics.optBoolean("enabled", true)
            // Server seconds become milliseconds, then the floor applies. Example: 45 gives 45000
            // ms; 5 gives 5000, which is raised to 10000.
            if (cfg.analyticsFlushInterval == null) resolvedFlushInterval = (analytics.optLong("flush_interval_seconds", 30) * 1000L).coerceAtLeast(10000L)
            if (cfg.analyticsBatchSize == null) resolvedBatchSize = analytics.optInt("batch_size", 20).coerceAtLeast(5)
            // This field and max_retries have no client override, so the server value always
            // replaces them whenever the analytics block is present.
            resolvedMaxBatchPerRequest = analytics.optInt("max_batch_per_request", 50)
            if (cfg.analyticsMaxQueueSize == null) resolvedMaxQueueSize = analytics.optInt("max_queue_size", 1000).coerceAtLeast(100)
            resolvedMaxRetries = analytics.optInt("max_retries", 3)
            // Example: a sampling_rate of 1.5 becomes 1.0, and -0.2 becomes 0.0.
            if (cfg.analyticsSamplingRate == null) resolvedSamplingRate = analytics.optDouble("sampling_rate", 1.0).coerceIn(0.0, 1.0)
            // Seconds; no floor is applied.
            if (cfg.analyticsSessionTimeout == null) resolvedSessionTimeout = analytics.optInt("session_timeout_seconds", 300)
        }

        // ── Auto-track flags (server wins unless developer explicitly set at configure()) ──
        data.optJSONObject("auto_track")?.let { autoTrack ->
            if (config?.autoTrackSessions == null) autoTrackingEnabled = autoTrack.optBoolean("sessions", false)
            if (config?.autoTrackScreenViews == null) screenTrackingEnabled = autoTrack.optBoolean("screen_views", false)
        }

        // ── Privacy ───────────────────────────────────────────────────────────
        data.optJSONObject("privacy")?.let { privacy ->
            resolvedIpTracking = privacy.optBoolean("ip_tracking", true)
            // device_info gates the $os and device fields that track adds; clear_on_opt_out
            // decides whether optOut empties the queue.
            resolvedDeviceInfo = privacy.optBoolean("device_info", true)
            resolvedAnonymizeIp = privacy.optBoolean("anonymize_ip", false)
            resolvedClearOnOptOut = privacy.optBoolean("clear_on_opt_out", true)
        }

        // ── Persistence ───────────────────────────────────────────────────────
        data.optJSONObject("persistence")?.let { persistence ->
            resolvedFlushOnBackground = persistence.optBoolean("flush_on_background", true)
            resolvedFlushOnClose = persistence.optBoolean("flush_on_close", true)
            // Track turns this into an age cutoff and deletes older events before each insert.
            resolvedMaxOfflineDays = persistence.optInt("max_offline_days", 7)
            // Bytes, compared against the size estimate computed in track.
            resolvedMaxOfflineBytes = persistence.optInt("max_offline_bytes", 10_485_760)
            // Compared as an exact string in track; see resolvedEvictionPolicy.
            resolvedEvictionPolicy = persistence.optString("eviction_policy", "drop_oldest")
        }

        // ── Network ───────────────────────────────────────────────────────────
        data.optJSONObject("network")?.let { network ->
            resolvedUseGzip = network.optBoolean("use_gzip", true)
            resolvedRequestTimeout = network.optInt("request_timeout_seconds", 30)
        }

        // ── Capture features: error_tracking + autocapture + session_replay ──
        applyCaptureFeatures(data)
    }

    /**
     * Remembers the server config in [lastServerConfig], then evaluates its
     * error_tracking / autocapture / session_replay flags and applies each one.
     *
     * No-op when the user has opted out, or when the developer explicitly set
     * the corresponding `SelraTorConfig` flag (developer override wins).
     */
    private fun applyCaptureFeatures(data: JSONObject) {
        // Stored before the opt-out check, so initializeAutoTracking can replay it later; each
        // call replaces the previous value.
        lastServerConfig = data
        if (_optedOut) return

        // ── error_tracking (unhandled-throwable capture) ──
        // ExceptionTracker is only installed when this flag is true.
        data.optJSONObject("error_tracking")?.let { errorTracking ->
            if (config?.exceptionAutocapture == null) {
                // Only turns tracking on; a false value leaves an already installed tracker in
                // place.
                if (errorTracking.optBoolean("autocapture", false)) {
                    enableExceptionAutocapture()
                }
            }
        }

        // ── autocapture (declarative tap/change tracking) ──
        data.optJSONObject("autocapture")?.let { autocapture ->
            // Developer explicitly set autocaptureEnabled (true or false) → that wins, skip server.
            if (config?.autocaptureEnabled != null) return@let
            // Already running (e.g. developer previously called enableAutocapture) → no-op.
            if (autocaptureTracker != null) return@let
            // Without an Application nothing starts here; initializeAutoTracking calls this again
            // once it has one.
            val application = hostApplication ?: return@let
            if (!autocapture.optBoolean("enabled", false)) return@let

            val ignoreArray = autocapture.optJSONArray("ignore_classes")
            // Defaults differ: when the keys are absent, text masking is off and input masking is
            // on.
            val maskAllText = autocapture.optBoolean("mask_all_text", false)
            val maskAllInputs = autocapture.optBoolean("mask_all_inputs", true)
            val ignore = buildList {
                val len = ignoreArray?.length() ?: 0
                for (i in 0 until len) {
                    val name = ignoreArray?.optString(i) ?: continue
                    // Skip blank entries
                    if (name.isNotBlank()) add(name)
                }
            }
            // enableAutocapture forces the enabled flag to true again whatever this config holds.
            enableAutocapture(
                application = application,
                config = AutocaptureConfig(
                    enabled = true,
                    maskAllText = maskAllText,
                    maskAllInputs = maskAllInputs,
                    ignoreClasses = ignore
                )
            )
        }

        // ── session_replay (UI recording) ──
        data.optJSONObject("session_replay")?.let { replay ->
            if (!replay.optBoolean("enabled", false)) return@let
            // A developer-set sessionReplayEnabled, true or false, keeps the server from touching
            // replay.
            if (config?.sessionReplayEnabled != null) return@let

            val application = hostApplication
            if (application == null) {
                if (config?.enableLogging == true) {
                    println("[SelraTor Analytics] session_replay is enabled in the dashboard but initializeAutoTracking(application) was never called, so there is no Application to attach lifecycle callbacks to — replay not started.")
                }
                return@let
            }

            // Takes the first registered module that implements ReplayModuleInterface; the safe
            // cast yields null when none is registered.
            val replayModule = SelraTor.modules.firstOrNull { it is ReplayModuleInterface } as? ReplayModuleInterface
            if (replayModule == null) {
                if (config?.enableLogging == true) {
                    println("[SelraTor Analytics] session_replay is enabled in the dashboard but no replay module is registered. Add io.selrator:selrator-replay and SelraTor.use(SelraTorReplay()) to record sessions.")
                }
                return@let
            }

            // Wire analytics identity into replay so sessions are correlated
            // with the analytics anonymous device id / user id.
            replayModule.setIdentityProviders(
                anonProvider = { getAnonymousId() },
                userProvider = { prefs?.getString(userIdKey, null) }
            )

            // The identity lambdas passed just above read prefs each time they are invoked rather
            // than capturing the IDs now, so later identify or resetIdentity calls change what
            // they return. The sample rate is clamped like the analytics rate.
            replayModule.enableFromRemoteConfig(
                application = application,
                sampleRate = replay.optDouble("sample_rate", 1.0).coerceIn(0.0, 1.0),
                maskAllInputs = replay.optBoolean("mask_all_inputs", true)
            )
            if (config?.enableLogging == true) {
                println("[SelraTor Analytics] Session replay enabled from remote config")
            }
        }
    }

    /**
     * Loads the last-known-good server config from SharedPreferences and applies it.
     * Returns silently when prefs is not initialised yet.
     */
    private fun restoreCachedServerConfig() {
        // applyServerConfig also runs inside the try, so an exception partway through leaves the
        // settings partly applied instead of failing configure.
        val cached = prefs?.getString(sdkConfigCacheKey, null) ?: return
        try {
            val data = JSONObject(cached)
            applyServerConfig(data)
        } catch (_: Exception) {
            // Ignore corrupt cache.
        }
    }

    /**
     * autoTrackingEnabled and screenTrackingEnabled are read only in this method, so changing them
     * after this call does not create or start trackers.
     */
    fun initializeAutoTracking(application: Application) {
        this.hostApplication = application
        
        val context = application.applicationContext
        // The private selrator_analytics file holds opt-out, userId, device ID, super properties
        // and the cached server config.
        this.prefs = context.getSharedPreferences("selrator_analytics", Context.MODE_PRIVATE)
        this.database = SelraTorAnalyticsDatabase.getInstance(context)

        // Loaded before any tracker starts, so a stored opt-out takes effect from launch.
        this._optedOut = prefs?.getBoolean(optOutKey, false) ?: false
        // Restored entries are merged into the in-memory store and overwrite any key registered
        // before this call.
        restoreSuperProperties()

        if (_optedOut) {
            if (config?.enableLogging == true) {
                println("[SelraTor Analytics] User is opted out, skipping auto-tracking init")
            }
            // An opted-out start skips the server config replay and all tracker setup, and a later
            // optIn does not rerun it.
            return
        }

        // Apply capture features from the last server config now that the
        // Application is known, even when session tracking is off.
        val cached = lastServerConfig
        if (cached != null) {
            applyCaptureFeatures(cached)
        }

        // With session tracking off, no launch flush, no trackers and no periodic worker are set
        // up here.
        if (!autoTrackingEnabled) {
            return
        }

        // Drain offline queue on app launch (before attaching trackers)
        flush()

        // Initialize auto-tracker
        autoTracker = AutoTracker(this, context)
        autoTracker?.start(application)

        // Screen tracker; automatic screen tracking only when enabled.
        screenTracker = ScreenTracker(this)
        // The tracker always exists once this point is reached, so a later enableScreenTracking
        // can still start automatic tracking.
        if (screenTrackingEnabled) {
            screenTracker?.enableAutoTracking(application)
        }

        // Initialize attribution and deep link trackers
        attributionTracker = AttributionTracker(this, context)
        // The attribution tracker is built first because the deep link tracker takes it as an
        // argument.
        deepLinkTracker = DeepLinkTracker(this, attributionTracker)
        
        // Enqueue periodic background analytics sync worker (2-hour intervals)
        schedulePeriodicSync(context)
        
        if (config?.enableLogging == true) {
            println("[SelraTor Analytics] Auto-tracking initialized")
        }
    }

    /**
     * Enqueues an analytics background sync task using AnalyticsSyncWorker.
     */
    fun scheduleBackgroundSync(context: Context) {
        try {
            // The work runs only while a network connection is available.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val syncRequest = OneTimeWorkRequestBuilder<AnalyticsSyncWorker>()
                .setConstraints(constraints)
                .build()

            // REPLACE swaps out any pending request with the same name, so repeated calls leave a
            // single queued sync.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "selrator_analytics_sync",
                ExistingWorkPolicy.REPLACE,
                syncRequest
            )
        } catch (e: Exception) {
            if (config?.enableLogging == true) {
                println("[SelraTor Analytics] Failed to schedule background analytics sync: ${e.message}")
            }
        }
    }

    /**
     * Enqueues a recurring background synchronization schedule (every 2 hours).
     */
    fun schedulePeriodicSync(context: Context) {
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val syncRequest = PeriodicWorkRequestBuilder<AnalyticsSyncWorker>(
                2, TimeUnit.HOURS
            ).setConstraints(constraints).build()

            // KEEP leaves an existing schedule untouched, so calling this on every launch does not
            // restart the two-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "selrator_periodic_analytics_sync",
                ExistingPeriodicWorkPolicy.KEEP,
                syncRequest
            )
        } catch (e: Exception) {
            if (config?.enableLogging == true) {
                println("[SelraTor Analytics] Failed to schedule periodic analytics sync: ${e.message}")
            }
        }
    }

    // MARK: - Session Tracking

    fun enableSessionTracking() {
        // applyServerConfig can overwrite this flag when SelraTorConfig.autoTrackSessions is null;
        // trackers are built from it only in initializeAutoTracking.
        autoTrackingEnabled = true
    }

    fun disableSessionTracking() {
        // Does not stop an AutoTracker that is already running.
        autoTrackingEnabled = false
    }

    // MARK: - Screen Tracking

    /**
     * Enables automatic screen tracking for all Activities
     * through the screen tracker created in [initializeAutoTracking].
     */
    fun enableScreenTracking(application: Application) {
        screenTrackingEnabled = true
        // If initializeAutoTracking has not created the screen tracker, only the flag changes.
        screenTracker?.enableAutoTracking(application)
    }

    // MARK: - Attribution

    /**
     * Manually fetches the Google Play Install Referrer.
     */
    fun fetchAttribution() {
        // Does nothing until initializeAutoTracking creates the attribution tracker with auto
        // tracking on.
        attributionTracker?.fetchInstallReferrer()
    }

    // MARK: - Autocapture

    /**
     * Enables autocapture of user interactions (click tracking on Views).
     * Any existing autocapture tracker is stopped and replaced.
     *
     * @param application  Used to start the tracker.
     * @param config       Optional per-field customization; always applied with `enabled = true`.
     */
    fun enableAutocapture(application: Application, config: AutocaptureConfig = AutocaptureConfig(enabled = true)) {
        // Stopping the old tracker first keeps two trackers from observing the same Application.
        autocaptureTracker?.stop()
        autocaptureTracker = AutocaptureTracker(this, config.copy(enabled = true))
        autocaptureTracker?.start(application)
        // Inside this method, this.config is the module's SelraTorConfig, while the plain name
        // config is the AutocaptureConfig parameter.
        if (this.config?.enableLogging == true) {
            println("[SelraTor Analytics] Autocapture enabled (maskAllText=${config.maskAllText}, maskAllInputs=${config.maskAllInputs})")
        }
    }

    /** Stops autocapture. */
    fun disableAutocapture() {
        autocaptureTracker?.stop()
        // Clearing the field lets a later server config start autocapture again.
        autocaptureTracker = null
    }

    // MARK: - Exception Tracking

    /**
     * Enables automatic unhandled-exception tracking through
     * [io.selrator.analytics.ExceptionTracker], creating the tracker if needed.
     *
     * Can be called directly, and is also triggered when the server config
     * reports `error_tracking.autocapture` enabled and the developer did not
     * set `exceptionAutocapture`.
     */
    fun enableExceptionAutocapture() {
        if (exceptionTracker == null) {
            exceptionTracker = ExceptionTracker(this)
        }
        // install runs on every call, even when the tracker already existed.
        exceptionTracker?.install()
        if (config?.enableLogging == true) {
            println("[SelraTor Analytics] Exception autocapture enabled (delegates to host handler)")
        }
    }

    /** Uninstalls the handler installed by [enableExceptionAutocapture]. */
    fun disableExceptionAutocapture() {
        // The tracker instance is kept, so captureException keeps working and a later enable
        // reinstalls it.
        exceptionTracker?.uninstall()
    }
 
    /**
     * Captures a [Throwable] as an exception event on demand, without
     * relying on [enableExceptionAutocapture] being installed.
     *
     * @param throwable   The Throwable to capture.
     * @param properties  Optional additional properties merged into the event.
     */
    fun captureException(throwable: Throwable, properties: Map<String, Any> = emptyMap()) {
        if (exceptionTracker == null) {
            exceptionTracker = ExceptionTracker(this)
        }
        // The tracker is created here if needed but never installed.
        exceptionTracker!!.capture(throwable, properties)
    }
 
    // MARK: - Opt-Out

    /**
     * Opts the user out of event tracking. All future events are dropped.
     * Respects the `clear_on_opt_out` flag from remote config.
     */
    fun optOut() {
        _optedOut = true
        // Persisted so initializeAutoTracking restores it on the next launch; while prefs is null,
        // the opt-out lasts only for this process.
        prefs?.edit()?.putBoolean(optOutKey, true)?.apply()

        // Clear the queue when opting out if configured
        if (resolvedClearOnOptOut) {
            // The wipe runs in the background, and optIn does not bring the cleared events back.
            scope.launch {
                database?.queueDao()?.clearAll()
            }
        }

        if (config?.enableLogging == true) {
            println("[SelraTor Analytics] User opted out of tracking (clearOnOptOut=$resolvedClearOnOptOut)")
        }
    }

    /**
     * Opts the user back in to event tracking.
     */
    fun optIn() {
        // Only resets the flag; trackers or captures that were skipped while opted out are not
        // started by this call.
        _optedOut = false
        prefs?.edit()?.putBoolean(optOutKey, false)?.apply()
        if (config?.enableLogging == true) {
            println("[SelraTor Analytics] User opted in to tracking")
        }
    }

    /**
     * Returns whether the user has opted out of tracking.
     */
    fun hasOptedOut(): Boolean = _optedOut

    // MARK: - Super Properties Public API

    fun registerSuperProperties(properties: Map<String, Any>) {
        synchronized(superPropertyStore) {
            superPropertyStore.putAll(properties)
        }
        persistSuperProperties()
    }

    fun registerSuperPropertiesOnce(properties: Map<String, Any>) {
        synchronized(superPropertyStore) {
            for ((key, value) in properties) {
                // Existing keys keep their value even when the new one differs.
                if (!superPropertyStore.containsKey(key)) {
                    superPropertyStore[key] = value
                }
            }
        }
        persistSuperProperties()
    }

    fun unregisterSuperProperty(key: String) {
        // synchronizedMap locks each single call itself, so no explicit block is needed here,
        // unlike iteration.
        superPropertyStore.remove(key)
        persistSuperProperties()
    }

    fun clearSuperProperties() {
        superPropertyStore.clear()
        persistSuperProperties()
    }

    fun getSuperProperties(): Map<String, Any> {
        // Returns a copy, so callers can iterate without holding the lock.
        return synchronized(superPropertyStore) { superPropertyStore.toMap() }
    }

    private fun persistSuperProperties() {
        val p = prefs ?: return
        // Iterating a synchronizedMap requires holding its lock, so the snapshot is built inside
        // the block.
        val json = synchronized(superPropertyStore) {
            val clean = mutableMapOf<String, Any>()
            for ((k, v) in superPropertyStore) {
                // Only String, Number and Boolean values are saved; nested maps and lists stay in
                // memory and are gone after a restart.
                if (v is String || v is Number || v is Boolean) {
                    clean[k] = v
                }
            }
            JSONObject(clean).toString()
        }
        // apply writes to disk asynchronously, but prefs reads see the new value at once.
        p.edit().putString(superPropertiesKey, json).apply()
    }

    private fun restoreSuperProperties() {
        val p = prefs ?: return
        val jsonStr = p.getString(superPropertiesKey, null) ?: return
        try {
            val obj = JSONObject(jsonStr)
            synchronized(superPropertyStore) {
                for (key in obj.keys()) {
                    // Values come back as JSON types, so a number may not have the type it was
                    // registered with.
                    superPropertyStore[key] = obj.get(key)
                }
            }
        } catch (e: Exception) {
            if (config?.enableLogging == true) {
                println("[SelraTor Analytics] Failed to restore super properties: ${e.message}")
            }
        }
    }

    // MARK: - Event Tracking

    /**
     * Track an event. Queues the event in the database and triggers a flush once the batch size is reached.
     * Property merge order: super properties < event properties < auto-collected properties.
     */
    override fun track(event: SelraTorAnalyticsEvent) {
        // Check if opted out
        if (_optedOut) return

        // Check if analytics is enabled and pass sampling rate
        if (!resolvedAnalyticsEnabled) return
        // Math.random() is in [0, 1). With a rate of 0.25, a draw of 0.6 drops the event and 0.1
        // keeps it, so about a quarter of events survive. A rate of 1.0 skips the draw.
        if (resolvedSamplingRate < 1.0 && Math.random() > resolvedSamplingRate) return
        
        // Build merged properties
        val mergedProperties = mutableMapOf<String, Any>()
        
        // Copied under the lock because putAll iterates the store.
        synchronized(superPropertyStore) {
            mergedProperties.putAll(superPropertyStore)
        }
        
        // Event properties override super properties
        mergedProperties.putAll(event.properties)
        
        // Inject $insert_id (for dedup and retry detection)
        mergedProperties["\$insert_id"] = UUID.randomUUID().toString()
        
        // Injected keys are written after the event properties, so they overwrite any caller value
        // with the same name.
        mergedProperties["\$device_id"] = getDeviceId()
        
        // Inject $distinct_id — user-identified ID if set, else anon device id; an alias event
        // keeps the previous ID that alias names.
        mergedProperties["\$distinct_id"] = event.properties["\$distinct_id"]?.takeIf { event.name == "\$create_alias" } ?: getDistinctId()
        
        // A caller-provided $process_person_profile wins; otherwise NEVER and ALWAYS set it, and
        // any other setting leaves it absent.
        if (!mergedProperties.containsKey("\$process_person_profile")) {
            when (config?.personProfiles) {
                SelraTorConfig.PersonProfiles.NEVER -> mergedProperties["\$process_person_profile"] = false
                SelraTorConfig.PersonProfiles.ALWAYS -> mergedProperties["\$process_person_profile"] = true
                else -> {}
            }
        }
        
        if (resolvedDeviceInfo) {
            mergedProperties["\$os"] = "Android"
            mergedProperties["\$os_version"] = Build.VERSION.RELEASE
            mergedProperties["\$device_model"] = Build.MODEL
            mergedProperties["\$manufacturer"] = Build.MANUFACTURER
        }
        
        // Handle timed events
        val startTime = timedEvents.remove(event.name)
        // remove consumes the start time, so only the first matching track after timeEvent gets
        // $duration. Example: started at 10000 ms and tracked at 12500 ms gives 2.5 seconds.
        if (startTime != null) {
            val durationSeconds = (System.currentTimeMillis() - startTime) / 1000.0
            mergedProperties["\$duration"] = durationSeconds
        }
        
        // Enforce property caps
        val finalProperties = validateEventProperties(mergedProperties)
        
        // Create final constructed event
        val constructedEvent = SelraTorAnalyticsEvent(
            name = event.name,
            properties = finalProperties,
            timestamp = event.timestamp
        )

        // Apply plugin pipeline
        val enrichedEvent = plugins.fold(constructedEvent) { current, plugin ->
            plugin.process(current) ?: run {
                // fold is inline, so the return below exits track itself: a null from any plugin
                // skips both the event bus and the database.
                if (config?.enableLogging == true) {
                    println("[SelraTor Analytics] Event '${event.name}' dropped by plugin '${plugin.javaClass.simpleName}'")
                }
                return // Plugin dropped the event
            }
        }

        // Emit locally via EventBus for other modules. Events whose names start
        // with '$' are not emitted; emitted events carry an '_internal' flag so
        // they are not tracked a second time.
        if (!enrichedEvent.name.startsWith("$")) {
            // A failed emit is only logged and does not stop the event from being stored.
            try {
                SelraTorEventBus.emit(enrichedEvent.name, enrichedEvent.properties + mapOf("_internal" to true))
            } catch (e: Exception) {
                if (config?.enableLogging == true) {
                    println("[SelraTor Analytics] EventBus emit failed for '${enrichedEvent.name}': ${e.message}")
                }
            }
        }

        // Persist in the background, enforcing age, size and count limits
        scope.launch {
            // Everything below runs on the IO scope after track has returned; any error is caught
            // and only logged, and the event is lost.
            try {
                val db = database ?: return@launch
                val queueDao = db.queueDao()
                
                // 1. Evict old events by age
                val maxAgeMs = resolvedMaxOfflineDays.toLong() * 24 * 60 * 60 * 1000
                // Example: 7 days is 604800000 ms, so events stamped before now minus that are
                // deleted.
                val cutoffTime = System.currentTimeMillis() - maxAgeMs
                val deletedAgeCount = queueDao.deleteEventsOlderThan(cutoffTime)
                if (config?.enableLogging == true && deletedAgeCount > 0) {
                    println("[SelraTor Analytics] Evicted $deletedAgeCount events older than ${resolvedMaxOfflineDays} days")
                }
                
                // 2. Check size limits
                // The JSON is built once and reused for both the size check and the stored row.
                val newPropertiesJson = JSONObject(enrichedEvent.properties).toString()
                // The size is an estimate in characters, not encoded bytes: name length plus
                // properties JSON length plus 32. Example: name purchase (8) and 120-character
                // JSON give 160.
                val newEventSize = enrichedEvent.name.length + newPropertiesJson.length + 32 // metadata bytes approximation
                
                val currentSize = queueDao.getCurrentSizeInBytes()
                // Example: with a 10485760 limit, a stored total of 10485700 plus a 160-byte event
                // exceeds it by 100, so eviction or rejection follows.
                if (currentSize + newEventSize > resolvedMaxOfflineBytes) {
                    if (resolvedEvictionPolicy == "drop_oldest") {
                        // Prune oldest events until we have enough space or queue is empty
                        var prunedSize = currentSize
                        // Deletes the five oldest events at a time and re-measures, stopping when
                        // the event fits or nothing more can be deleted.
                        while (prunedSize + newEventSize > resolvedMaxOfflineBytes) {
                            val deleted = queueDao.deleteOldest(5)
                            // Zero deleted means the queue is empty, so an event larger than the
                            // limit is still inserted.
                            if (deleted == 0) break
                            prunedSize = queueDao.getCurrentSizeInBytes()
                        }
                        if (config?.enableLogging == true) {
                            println("[SelraTor Analytics] Evicted oldest events due to size limit: currentSize=${currentSize}B, targetMax=${resolvedMaxOfflineBytes}B")
                        }
                    } else {
                        // Any other policy rejects the new event
                        if (config?.enableLogging == true) {
                            println("[SelraTor Analytics] Event '${enrichedEvent.name}' rejected: DB size limit exceeded (currentSize=${currentSize}B, newSize=${newEventSize}B, limit=${resolvedMaxOfflineBytes}B)")
                        }
                        return@launch
                    }
                }

                // 3. Check queue count limits
                val allPending = queueDao.getAllPending()
                // Example: with a limit of 1000, 1000 pending events prunes 1, leaving room for
                // the new one; 1005 pending after the limit was lowered prunes 6.
                if (allPending.size >= resolvedMaxQueueSize) {
                    if (resolvedEvictionPolicy == "drop_oldest") {
                        val countToPrune = allPending.size - resolvedMaxQueueSize + 1
                        queueDao.deleteOldest(countToPrune)
                    } else {
                        // Any other policy rejects the new event
                        if (config?.enableLogging == true) {
                            println("[SelraTor Analytics] Event '${enrichedEvent.name}' rejected: DB queue count limit exceeded (count=${allPending.size}, limit=${resolvedMaxQueueSize})")
                        }
                        return@launch
                    }
                }

                // Persist event record to database
                val entity = QueuedAnalyticsEventEntity(
                    eventName = enrichedEvent.name,
                    propertiesJson = newPropertiesJson,
                    timestamp = enrichedEvent.timestamp
                )
                queueDao.insert(entity)

                if (config?.enableLogging == true) {
                    println("[SelraTor Analytics] Event tracked & queued in database: ${enrichedEvent.name}")
                }

                // Check if we should trigger flush immediately based on queue count
                val updatedPendingCount = queueDao.getAllPending().size
                // Counts all pending rows after the insert; with a batch size of 20, the insert
                // that brings the count to 20 or more triggers flush.
                if (updatedPendingCount >= resolvedBatchSize) {
                    // flush launches its own coroutine, so the persist step does not wait for the
                    // upload.
                    flush()
                }
            } catch (e: Exception) {
                if (config?.enableLogging == true) {
                    println("[SelraTor Analytics] Error saving event to database: ${e.message}")
                }
            }
        }
    }

    /**
     * Identifies a known user. Stores the userId, which becomes $distinct_id on future events,
     * and tracks an $identify event carrying the userId and device id.
     */
    fun identify(userId: String, properties: Map<String, Any> = emptyMap()) {
        // 1. Save user ID permanently to SharedPreferences
        prefs?.edit()?.putString(userIdKey, userId)?.apply()

        // 2. Track the $identify event with merged properties
        val mergedProperties = properties.toMutableMap()
        // Set after copying the caller properties, so these two keys always carry the real values.
        mergedProperties["user_id"] = userId
        mergedProperties["\$device_id"] = getDeviceId()
        
        // The userId was saved just before, so getDistinctId inside track already returns it for
        // this event; when prefs is null it is not saved and the device ID is used.
        track(SelraTorAnalyticsEvent(name = "\$identify", properties = mergedProperties))
    }

    /**
     * Identifies a known user without additional properties.
     */
    override fun identify(userId: String) {
        identify(userId, emptyMap())
    }

    /**
     * Resets identity back to anonymous device ID, purging any saved userId.
     */
    override fun resetIdentity() {
        // Only the userId is removed; the device ID, super properties and queue stay, so later
        // events use the device ID as $distinct_id.
        prefs?.edit()?.remove(userIdKey)?.apply()
        if (config?.enableLogging == true) {
            println("[SelraTor Analytics] Identity reset to anonymous (device-based)")
        }
    }

    /**
     * Tracks a revenue event and immediately triggers a flush.
     */
    fun trackRevenue(
        amount: Double,
        currency: String,
        productId: String? = null,
        quantity: Int = 1,
        revenueType: String = "purchase",
        properties: Map<String, Any> = emptyMap()
    ) {
        // $transaction_id is a fresh UUID on every call, so each call is a separate transaction.
        val revenueProperties = mutableMapOf<String, Any>(
            "\$amount" to amount,
            "\$currency" to currency,
            "\$quantity" to quantity,
            "\$revenue_type" to revenueType,
            "\$transaction_id" to UUID.randomUUID().toString()
        )
        if (productId != null) {
            revenueProperties["\$product_id"] = productId
        }
        // Caller properties are merged last and can replace any of the $ keys above.
        revenueProperties.putAll(properties)
        
        track(SelraTorAnalyticsEvent(
            name = "\$revenue",
            properties = revenueProperties
        ))
        
        // Immediate flush of revenue event
        flush()
    }

    // MARK: - User Profile Update Methods

    /**
     * Set a single user property (overwrites existing value).
     */
    fun setUserProperty(key: String, value: Any) {
        // Each user-update helper sends $user_update with one operation key. A value that is
        // itself a map keeps one level of nesting; maps deeper than that become empty.
        track(SelraTorAnalyticsEvent(name = "\$user_update", properties = mapOf("\$set" to mapOf(key to value))))
    }

    /**
     * Set multiple user properties at once.
     */
    fun setUserProperties(properties: Map<String, Any>) {
        track(SelraTorAnalyticsEvent(name = "\$user_update", properties = mapOf("\$set" to properties)))
    }

    /**
     * Set a user property only if it hasn't been set before.
     */
    fun setUserPropertyOnce(key: String, value: Any) {
        track(SelraTorAnalyticsEvent(name = "\$user_update", properties = mapOf("\$set_once" to mapOf(key to value))))
    }

    /**
     * Increment a numeric user property.
     */
    fun incrementUserProperty(key: String, amount: Double = 1.0) {
        track(SelraTorAnalyticsEvent(name = "\$user_update", properties = mapOf("\$add" to mapOf(key to amount))))
    }

    /**
     * Append a value to an array user property.
     */
    fun appendToUserProperty(key: String, value: Any) {
        track(SelraTorAnalyticsEvent(name = "\$user_update", properties = mapOf("\$append" to mapOf(key to value))))
    }

    /**
     * Union a list of values to an array user property, avoiding duplicates.
     */
    fun unionUserProperty(key: String, values: List<Any>) {
        track(SelraTorAnalyticsEvent(name = "\$user_update", properties = mapOf("\$union" to mapOf(key to values))))
    }

    /**
     * Remove a list of user property keys.
     */
    fun unsetUserProperties(keys: List<String>) {
        // $unset carries a list, which truncateNesting passes through untouched.
        track(SelraTorAnalyticsEvent(name = "\$user_update", properties = mapOf("\$unset" to keys)))
    }

    /**
     * Flushes pending events from the database to the API.
     * Respects opt-out status and the enabled flag.
     */
    override fun flush() {
        // Skip when opted out or disabled
        if (_optedOut) return
        if (!resolvedAnalyticsEnabled) return
        
        // Without a database there is nothing to drain.
        val db = database ?: return
        scope.launch {
            // Each call launches a separate coroutine running flushFrom with this module.
            flushFrom(db)
        }
    }

    /**
     * Builds one JSON body holding the given events and posts it to the ingest-events function;
     * each timestamp is formatted as UTC ISO-8601 with milliseconds.
     */
    internal suspend fun sendBatch(events: List<SelraTorAnalyticsEvent>): FlushResult {
        // A missing network client is reported as transient and a missing API key as terminal.
        val net = network ?: return FlushResult.TransientError("No network client available")
        val apiKey = config?.apiKey ?: return FlushResult.TerminalError("No API key configured")

        val eventsArray = JSONArray()
        // A fresh formatter on each call, since SimpleDateFormat is not safe to share across
        // threads.
        val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        
        for (event in events) {
            val eventJson = JSONObject().apply {
                put("name", event.name)
                put("properties", JSONObject(event.properties))
                put("timestamp", isoFormatter.format(Date(event.timestamp)))
                // sessionId is read at send time, so every event in the batch carries the current
                // session rather than the one active when it was tracked.
                put("session_id", sessionId)
            }
            eventsArray.put(eventJson)
        }

        val body = JSONObject().apply {
            put("events", eventsArray)
            put("platform", "android")
            put("sdk_version", version)
            put("api_key", apiKey)
        }

        try {
            // Gzip compression support
            if (resolvedUseGzip) {
                val jsonString = body.toString()
                val bytes = jsonString.toByteArray(Charsets.UTF_8)
                val bos = ByteArrayOutputStream()
                // use closes the gzip stream before toByteArray, which writes the gzip trailer;
                // reading the bytes earlier would give an incomplete stream.
                GZIPOutputStream(bos).use { gzip ->
                    gzip.write(bytes)
                }
                val compressedBytes = bos.toByteArray()
                
                val headers = mapOf("Content-Encoding" to "gzip")
                net.edgeFunctionPostBytes("ingest-events", compressedBytes, headers)
            } else {
                net.edgeFunctionPost("ingest-events", body)
            }
            
            if (config?.enableLogging == true) {
                println("[SelraTor Analytics] ✓ Batch of ${events.size} events sent (gzip=$resolvedUseGzip)")
            }
            return FlushResult.Success
        } catch (e: NetworkException) {
            // Example: 429 or 503 is transient; 400 or 401 is terminal.
            val code = e.statusCode
            // Classify HTTP statuses: 429 and 5xx are retryable
            return if (code == 429 || code >= 500) {
                FlushResult.TransientError("HTTP $code: ${e.message}")
            } else {
                // Other statuses below 500 are terminal
                FlushResult.TerminalError("HTTP $code: ${e.message}")
            }
        } catch (e: IOException) {
            // I/O failures without a status are treated as retryable; any other exception is
            // terminal.
            return FlushResult.TransientError(e.message ?: "IOException")
        } catch (e: Exception) {
            return FlushResult.TerminalError(e.message ?: "Unknown Exception")
        }
    }

    internal fun getSessionId(): String = sessionId

    // Internal — resolved flush settings for lifecycle-driven flushes
    internal fun getShouldFlushOnBackground(): Boolean = resolvedFlushOnBackground
    /**
     * Both values come from the server persistence block, or the defaults when it is absent.
     */
    internal fun getShouldFlushOnClose(): Boolean = resolvedFlushOnClose

    /**
     * Resets internal state. Cancels timers, restarts the coroutine scope, stops trackers,
     * clears super properties and the stored userId, and clears the queued and dead-lettered events.
     */
    override fun reset() {
        // Cancelling stops the flush timer and pending background work. A new scope is required
        // because launching into a cancelled scope does nothing.
        scope.cancel()
        scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())
        // The timer is not restarted here; periodic flushing resumes only when startFlushTimer
        // runs again, as it does in configure.
        flushJob = null

        // Screen, attribution and deep link trackers are left as they are.
        autoTracker?.stop()
        autocaptureTracker?.stop()
        autocaptureTracker = null
        exceptionTracker?.uninstall()
        // New session ID for every batch sent from now on.
        sessionId = generateSessionId()
        superPropertyStore.clear()
        // Writes the now-empty map to prefs, so restoreSuperProperties cannot bring the old values
        // back.
        persistSuperProperties()
        // Clear the stored userId
        prefs?.edit()?.remove(userIdKey)?.apply()

        // Clear queued and dead-lettered events
        scope.launch {
            database?.queueDao()?.clearAll()
            // Dead-lettered rows are cleared as well, unlike optOut, which only clears the queue.
            database?.deadLetterDao()?.clearAll()
        }

        // Only the in-memory copy is cleared; when prefs holds a device ID, getDeviceId returns
        // that same ID afterwards.
        inMemoryDeviceId = null

        if (config?.enableLogging == true) {
            println("[SelraTor Analytics] Reset complete")
        }
    }

    /**
     * Clears in-memory caches without wiping the offline queue.
     */
    override fun clearCache() {
        superPropertyStore.clear()
        persistSuperProperties()
        // Pending timeEvent starts are dropped, so the next track of those names carries no
        // $duration.
        timedEvents.clear()

        if (config?.enableLogging == true) {
            println("[SelraTor Analytics] In-memory caches cleared (queue preserved)")
        }
    }

    /**
     * Subscribes to EventBus wildcard event "*" to automatically track other SDK module events.
     */
    override fun onAllModulesReady(eventBus: SelraTorEventBus) {
        // Receives every bus event, including those that track itself emitted; the _internal
        // marker that track adds breaks that loop.
        eventBus.subscribe("*") { event ->
            // Ignore emissions if opted out
            if (_optedOut) return@subscribe

            // Ignore local-only internal analytics emissions
            if (event.properties["_internal"] == true) return@subscribe

            // Forward the incoming event as a tracked analytics event
            // Drops the marker and null values so the rest fits Map<String, Any>; the !! cannot
            // fail after filterValues.
            val cleanProperties = event.properties.filterKeys { it != "_internal" }.filterValues { it != null }.mapValues { it.value!! }

            // The forwarded event goes through track, which emits it again with _internal set, and
            // this subscriber then ignores it.
            track(SelraTorAnalyticsEvent(name = event.type, properties = cleanProperties))
        }

        if (config?.enableLogging == true) {
            println("[SelraTor Analytics] Subscribed to EventBus (canonical names)")
        }
    }

    // MARK: - Utility Methods

    /**
     * Tracks deep link from an intent.
     */
    fun trackDeepLink(intent: Intent) {
        // Does nothing until initializeAutoTracking builds the deep link tracker.
        deepLinkTracker?.trackIntent(intent)
    }

    /**
     * Tracks deep link from a URI.
     */
    fun trackDeepLink(uri: Uri) {
        deepLinkTracker?.trackDeepLink(uri)
    }

    /**
     * Manually tracks a screen view event by delegating to the screen tracker.
     */
    fun trackScreen(screenName: String, properties: Map<String, Any> = emptyMap()) {
        // Does nothing unless initializeAutoTracking has created the screen tracker.
        screenTracker?.trackScreen(screenName, properties)
    }

    /**
     * Generates a session ID: "sess_" followed by 16 hex chars.
     */
    private fun generateSessionId(): String {
        // A UUID with dashes removed is 32 hex characters; the first 16 are kept.
        val uuid = UUID.randomUUID().toString().replace("-", "")
        return "sess_${uuid.take(16)}"
    }

    internal fun startFlushTimer() {
        flushJob?.cancel()
        // delay comes before flush, and resolvedFlushInterval is read on each pass, so a server
        // update changes the next wait.
        flushJob = scope.launch {
            while (isActive) {
                delay(resolvedFlushInterval)
                flush()
            }
        }
    }

    // MARK: - Device ID

    /**
     * Returns the stable anonymous device ID for this app installation.
     * A lowercased random UUID, generated once and stored in SharedPreferences.
     * If prefs is not yet initialized, falls back to an in-memory ID.
     */
    fun getDeviceId(): String {
        val p = prefs
        if (p != null) {
            // A stored ID always wins and also refreshes the in-memory copy.
            val existing = p.getString(deviceIdKey, null)
            if (existing != null) {
                inMemoryDeviceId = existing
                return existing
            }
            // An ID handed out before prefs existed is persisted instead of a new one, so early
            // and later events share it.
            val newId = inMemoryDeviceId ?: UUID.randomUUID().toString().lowercase()
            inMemoryDeviceId = newId
            p.edit().putString(deviceIdKey, newId).apply()
            return newId
        }
        // Fallback when not yet initialized
        val fallback = inMemoryDeviceId ?: UUID.randomUUID().toString().lowercase()
        inMemoryDeviceId = fallback
        return fallback
    }

    /**
     * Returns the anonymous device ID (same as getDeviceId).
     */
    fun getAnonymousId(): String = getDeviceId()

    /**
     * Returns $distinct_id: user-identified ID if set, otherwise the anonymous device ID.
     */
    fun getDistinctId(): String {
        val userId = prefs?.getString(userIdKey, null)
        // The userId written by identify takes precedence; resetIdentity removes it.
        return userId ?: getDeviceId()
    }

    // MARK: - Group Analytics

    /**
     * Registers a group membership. Persists group as a super property and emits $group_identify.
     */
    fun setGroup(groupType: String, groupId: String) {
        // Registered as a super property named $group_ plus the type, so type company gives
        // $group_company, and later events carry it.
        registerSuperProperties(mapOf("\$group_$groupType" to groupId))
        track(SelraTorAnalyticsEvent(
            name = "\$group_identify",
            properties = mapOf("\$group_type" to groupType, "\$group_id" to groupId)
        ))
    }

    /**
     * Updates properties on an existing group.
     */
    fun setGroupProperties(groupType: String, groupId: String, properties: Map<String, Any>) {
        track(SelraTorAnalyticsEvent(
            name = "\$group_update",
            properties = mapOf("\$group_type" to groupType, "\$group_id" to groupId, "\$set" to properties)
        ))
    }

    // MARK: - Timed Events

    /**
     * Starts timing an event. The next track() call with the same event name
     * will include a $duration property (seconds elapsed since timeEvent()).
     */
    fun timeEvent(eventName: String) {
        // Calling again for the same name overwrites the earlier start time.
        timedEvents[eventName] = System.currentTimeMillis()
    }

    // MARK: - Alias

    /**
     * Links a new ID to the previous (or current distinct) ID
     * by emitting a $create_alias event.
     */
    fun alias(newId: String, previousId: String? = null) {
        // Defaults to the current distinct ID: the stored userId, else the device ID.
        val prevId = previousId ?: getDistinctId()
        track(SelraTorAnalyticsEvent(
            name = "\$create_alias",
            properties = mapOf("\$alias" to newId, "\$distinct_id" to prevId)
        ))
    }

    // MARK: - Property Caps

    private fun validateEventProperties(properties: Map<String, Any>): Map<String, Any> {
        // Keeps the first 255 entries in iteration order. For the map built in track that is
        // insertion order, with super properties first and the injected $ keys last.
        if (properties.size > maxPropertyKeys) {
            val truncated = properties.entries.take(maxPropertyKeys).associate { it.key to it.value }
            if (config?.enableLogging == true) {
                println("[SelraTor Analytics] Too many properties (${properties.size}), truncated to $maxPropertyKeys")
            }
            return truncateNesting(truncated, currentDepth = 0)
        }
        return truncateNesting(properties, currentDepth = 0)
    }

    /**
     * Only values that are Maps are descended into; lists and other collections are copied as they
     * are, including any maps inside them.
     */
    @Suppress("UNCHECKED_CAST")
    private fun truncateNesting(map: Map<String, Any>, currentDepth: Int): Map<String, Any> {
        // Example: {a:{b:{c:{d:1}}}} becomes {a:{b:{c:{}}}}, because a's map is at depth 1, b's at
        // depth 2 and c's at depth 3, where it is emptied.
        if (currentDepth >= maxNestingDepth) return emptyMap()
        val result = mutableMapOf<String, Any>()
        for ((key, value) in map) {
            if (value is Map<*, *>) {
                result[key] = truncateNesting(value as Map<String, Any>, currentDepth + 1)
            } else {
                result[key] = value
            }
        }
        return result
    }

    // MARK: - Plugin System

    /**
     * Adds a custom analytics plugin. Plugins are applied in order before events are persisted.
     */
    fun addPlugin(plugin: AnalyticsPlugin) {
        // Plugins run in the order they were added, each receiving the previous plugin's output.
        plugins.add(plugin)
    }

    /**
     * Removes all registered plugins.
     */
    fun removeAllPlugins() {
        plugins.clear()
    }
}
