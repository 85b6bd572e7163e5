/*
 * Forwards domain log events and process-exit history to Sentry, behind an on/off switch stored in
 * shared preferences. initialize must run first: it starts one IO-thread consumer for the bounded
 * queue that record fills, turning each event into a breadcrumb and, when policy and the rate
 * limit allow, a warning event. It then configures the SDK if the stored switch is on and reports
 * abnormal exits newer than the last one reported. setEnabled stores the switch and either
 * reconfigures Sentry or drains the queue and closes it, while sendTestReport sends a manual probe
 * with exit and app-state context.
 */
package video.pose.app.log

import android.content.Context
import android.os.SystemClock
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.Message
import io.sentry.protocol.SentryId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import video.pose.app.BuildConfig
import video.pose.app.appGraph
import video.pose.core.log.LogEvent
import java.util.Date

object SentryReporter {
    private const val DSN =
        "https://PUBLIC_KEY_PLACEHOLDER@o0.ingest.us.sentry.io/0"
    private const val PREFS = "diagnostics"
    /**
     * SupervisorJob keeps a failed launch, such as an exit report, from cancelling the long-lived
     * queue consumer.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * These flags are written on the caller's thread and read on the IO consumer, hence volatile.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var enabled = false
    @Volatile private var started = false
    /**
     * With 64 events waiting, trySend in record fails and the new event is dropped rather than
     * blocking the caller.
     */
    private val queue = Channel<LogEvent>(capacity = 64)
    private val rateLimit = DiagnosticRateLimit()

    fun initialize(context: Context) {
        appContext = context.applicationContext
        // The started flag means a repeated initialize only refreshes appContext and
        // configuration, never a second consumer.
        if (!started) {
            started = true
            // Turns queued domain events into breadcrumbs and, when allowed, reports.
            scope.launch {
                // runCatching wraps each event separately, so one throwing event does not end the
                // loop.
                for (event in queue) runCatching {
                    // Enabled is checked again here because events queued before a disable may
                    // still be received.
                    if (enabled) {
                        val data = DiagnosticPolicy.data(event)
                        Sentry.addBreadcrumb(Breadcrumb(Date(event.at)).apply {
                            category = "pose.domain"
                            message = event.type.name
                            level = SentryLevel.INFO
                            data.forEach { (key, value) -> setData(key, value) }
                        })
                        // A breadcrumb is always added, but a captured event needs both the policy
                        // and the per-type rate limit, checked at monotonic elapsed time.
                        if (DiagnosticPolicy.report(event) && rateLimit.allow(event.type, SystemClock.elapsedRealtime())) {
                            Sentry.captureEvent(SentryEvent().apply {
                                logger = "pose.diagnostics"
                                message = Message().apply { formatted = "Pose ${event.type.name}" }
                                level = SentryLevel.WARNING
                                // Fingerprinting on the type groups all reports of one event type
                                // into a single issue.
                                fingerprints = listOf("pose-domain-v1", event.type.name)
                                setTag("pose.kind", event.type.name)
                                data.forEach { (key, value) -> setTag("pose.$key", value) }
                            })
                        }
                    }
                }
            }
        }
        // The preference defaults to true, so diagnostics stay on until the user turns them off.
        if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", true)) {
            // A failing SDK init is swallowed and leaves enabled false, so nothing else runs.
            runCatching { configure(context.applicationContext) }
            if (enabled) scope.launch { reportPreviousExits(context.applicationContext) }
        }
    }

    private fun configure(context: Context) {
        SentryAndroid.init(context) { options ->
            options.dsn = DSN
            options.environment = if (BuildConfig.DEBUG) "device-test" else "production"
            options.release = "video.pose.app@0.58.81+217"
            options.isSendDefaultPii = false
            options.isEnableNdk = false
            options.isEnableScopeSync = false
            options.isAttachScreenshot = false
            options.isAttachViewHierarchy = false
            options.isAttachAnrThreadDump = false
            options.isAttachRawTombstone = false
            options.isTombstoneEnabled = false
            options.isEnableAutoSessionTracking = false
            options.enableAllAutoBreadcrumbs(false)
            options.isEnableAutoActivityLifecycleTracing = false
            options.tracesSampleRate = 0.0
            options.maxCacheItems = 30
            options.maxBreadcrumbs = 60
            // Every outgoing event passes through SentryPrivacy.scrub, and its result is what
            // Sentry sends.
            options.setBeforeSend { event, _ -> SentryPrivacy.scrub(event) }
        }
        // Enabled mirrors whether the SDK actually came up, not just the stored preference.
        enabled = Sentry.isEnabled()
    }

    fun isEnabled(): Boolean = enabled

    /**
     * Flattens one exit record into a map for an event context.
     */
    private fun exitSnapshot(exit: ProcessExitDetail) = mapOf(
        "reason" to exit.reason,
        "timestampMs" to exit.timestampMs,
        "age" to exit.age,
        "foreground" to exit.foreground,
        "status" to exit.status,
        "pssKb" to exit.pssKb,
        "rssKb" to exit.rssKb,
        "description" to exit.description,
        "nativeSignal" to exit.nativeSignal,
    )

    private fun reportPreviousExits(context: Context) {
        if (!enabled) return
        val exits = recentProcessExits(context)
        // With no exit records at all there is nothing to report.
        val latest = exits.maxOfOrNull(ProcessExitDetail::timestampMs) ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previous = prefs.getLong("last_exit_reported_ms", 0L)
        val abnormal = setOf(
            "native-crash",
            "java-crash",
            "anr",
            "low-memory",
            "excessive-resource",
            "initialization-failure",
            "signaled",
        )
        // For example, with a stored marker of 1000 and exits at 900 (anr) and 1500 (java-crash),
        // the 1500 crash qualifies, so both records are sent. If only older or non-abnormal exits
        // exist, nothing is sent.
        if (exits.none { it.timestampMs > previous && it.reason in abnormal }) return
        val event = SentryEvent().apply {
            logger = "pose.diagnostics"
            message = Message().apply { formatted = "Pose previous process exits" }
            level = SentryLevel.WARNING
            fingerprints = listOf("pose-process-exit-v1")
            setTag("pose.kind", "PROCESS_EXIT_HISTORY")
            contexts["pose_exits"] = mapOf("records" to exits.map(::exitSnapshot))
        }
        // An empty id means Sentry did not take the event, so the marker is left unchanged and the
        // same exits are offered again on the next launch.
        if (Sentry.captureEvent(event) != SentryId.EMPTY_ID) {
            prefs.edit().putLong("last_exit_reported_ms", latest).apply()
        }
    }

    @Synchronized
    fun setEnabled(context: Context, value: Boolean) {
        // commit writes synchronously, so the choice is on disk before Sentry is reconfigured or
        // closed.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", value).commit()
        if (value) configure(context.applicationContext)
        else {
            enabled = false
            // Drop everything still waiting in the queue.
            while (queue.tryReceive().isSuccess) Unit
            Sentry.close()
        }
    }

    fun record(event: LogEvent) {
        // Only enqueues. Breadcrumb and report decisions happen on the consumer.
        if (enabled && DiagnosticPolicy.include(event)) queue.trySend(event)
    }

    fun sendTestReport(): String {
        if (!enabled) return "Diagnostics disabled"
        val event = SentryEvent(IllegalStateException("Diagnostic probe /private/pose-test.mp4 token=REDACTION_TEST_ONLY")).apply {
            logger = "pose.diagnostics"
            message = Message().apply { formatted = "Pose diagnostic test" }
            level = SentryLevel.INFO
            fingerprints = listOf("pose-diagnostic-test")
            setTag("pose.kind", "DIAGNOSTIC_TEST")
        }
        // appContext is null until initialize runs, and the probe is then sent without exit tags
        // or app-state context.
        appContext?.let { context ->
            previousProcessExit(context)?.let { exit ->
                event.setTag("pose.previous_exit", exit.reason)
                event.setTag("pose.previous_exit_age", exit.age)
                event.setTag("pose.previous_exit_foreground", exit.foreground.toString())
            }
        }
        appContext?.let { context ->
            val graph = context.appGraph
            val exits = recentProcessExits(context)
            event.contexts["pose_manual"] = mapOf(
                "previous_exits" to exits.map(::exitSnapshot),
                "entry" to graph.view.value.let { entry ->
                    mapOf(
                        "storage" to entry.storage,
                        "enrollment" to entry.enrollment,
                        "pendingOriginals" to entry.pendingOriginals,
                        "failure" to entry.failure,
                        "recordingAvailable" to entry.recordingAvailable,
                    )
                },
                "recent_events" to diagnosticTimeline(graph.ring.snapshot()),
            )
        }
        val id = Sentry.captureEvent(event)
        // A non-empty id only means the SDK queued the event. Delivery is not confirmed.
        return if (id == SentryId.EMPTY_ID) "Report not queued" else "Queued report $id (delivery not yet confirmed)"
    }
}
