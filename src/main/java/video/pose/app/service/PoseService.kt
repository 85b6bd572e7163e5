/*
 * Runs an Android service that promotes itself to the foreground for camera capture, screen
 * projection or background arming, and keeps one ongoing notification in step with capture and
 * rider state. The companion's request and arm start it and count each issued start in issued.
 * onStartCommand consumes that count, dispatches to capture, arm or a notification action, and
 * falls back to answerAbandoned when no startForeground call happened. Each instance holds a
 * registry generation and stops once that generation stops owning the promotion, deferring the
 * stop while starts are still issued. After promotion, a collector rebuilds the notice from
 * Evidence through the companion's pure text, cameraText, actions and riderRun, reposting only on
 * change.
 */
package video.pose.app.service

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.MainActivity
import video.pose.app.R
import video.pose.app.camera.BackgroundAvailability
import video.pose.app.camera.CaptureController
import video.pose.app.camera.ForegroundPromotionRegistry
import video.pose.app.getAppGraph
import video.pose.app.rider.RiderControl
import video.pose.app.ui.RecordingKeyAction
import video.pose.app.ui.S
import video.pose.app.ui.recordingKeyAction
import video.pose.app.ui.s
import video.pose.app.ui.t
import video.pose.core.interval.SensorPhase
import video.pose.core.interval.SensorProbe
import video.pose.core.projection.RiderViewPhase

open class PoseService : Service() {
    // Scope for the notification's status updates.
    private val scope = CoroutineScope(Dispatchers.Main.immediate + Job())
    /**
     * Id from registry.newInstance(); compared with registry.current()?.generation to decide
     * whether this instance owns the live promotion, and replaced by renewIfRetired.
     */
    private var generation = 0L
    /**
     * Latest startId seen; deferred stops from leave and reconsider pass it to stopSelfResult,
     * which stops only if no later start has arrived.
     */
    private var lastStartId = 0
    /**
     * Reset at each start command and set by foreground(); tells onStartCommand whether
     * startForeground was called for this start, which a start made through startForegroundService
     * requires.
     */
    private var answered = false
    /**
     * Set after answerAbandoned posts the cleanup notice and cleared by promoted; while set, a
     * timeout or owed stop tears the service down if this generation is not current.
     */
    private var cleanupOnly = false
    /**
     * Set when a cleanup timeout arrives while starts are still issued; reconsider honours it once
     * issued reaches zero.
     */
    private var cleanupStopOwed = false
    /**
     * Generation whose release arrived while starts were issued; reconsider halts only if it still
     * equals generation, so a release for a generation replaced by renewIfRetired is dropped.
     */
    private var withheld: Long? = null
    /** The promotion kinds this generation holds. */
    private var camera = false
    private var projection = false
    private var microphone = false
    private var connectedDevice = false
    /**
     * Collector launched once by promoted; cancelled and nulled whenever promotion state is
     * dropped, so the next promoted launches a fresh one.
     */
    private var notificationUpdates: Job? = null
    /**
     * Overridable so a subclass can supply its own registry; defaults to the process-wide one.
     */
    protected open val registry: ForegroundPromotionRegistry
        get() = ForegroundPromotionRegistry.process

    override fun onCreate() {
        super.onCreate()
        // Each instance starts with a fresh generation, so registry state from a destroyed
        // instance cannot match it.
        generation = registry.newInstance()
        Notifications.ensureChannels(this)
        // Published for the companion's main-looper posts (release, refused starts); onDestroy
        // clears it only if it still points here.
        running = this
    }

    /**
     * Open hook performing the platform promotion under notification id 1001; foreground() wraps
     * it so answered is set only when it returns without throwing.
     */
    protected open fun promote(notification: Notification, types: Int) {
        // The notice is recorded as held right after the platform promotion.
        ServiceCompat.startForeground(
            this,
            1001,
            OngoingNotice.shown(this, OngoingNotice.Owner.POSE, notification),
            types,
        )
        OngoingNotice.held(OngoingNotice.Owner.POSE, notification)
    }

    private fun foreground(notification: Notification, types: Int) {
        promote(notification, types)
        answered = true
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        answered = false
        // Intents built by request and arm carry no action, so a null action marks one issued
        // start as delivered; the count is floored at zero.
        val retires = intent?.action == null
        if (retires) issued.updateAndGet { maxOf(0, it - 1) }
        // Before a delivered start is handled, a generation whose foreground the controller no
        // longer accepts is replaced.
        if (retires) renewIfRetired()
        // Handler failures are swallowed so the foreground and stop bookkeeping below still runs.
        runCatching {
        when (intent?.action) {
            ACTION_STOP ->
                getAppGraph(this).existingCaptureController()
                    ?.safetyStop(STOP_REASON)
            ACTION_DISARM -> getAppGraph(this).backgroundAvailability().disable()
            ACTION_STOP_DISARM ->
                getAppGraph(this).backgroundAvailability().disable(true)
            ACTION_BEGIN -> getAppGraph(this).notificationRecording(true)
            ACTION_END -> getAppGraph(this).notificationRecording(false)
            else -> {
                // A non-negative ARM extra selects arming; otherwise the REQUEST extra, or -1 when
                // absent, goes to capture.
                val armId = intent?.getLongExtra(ARM, -1L) ?: -1L
                if (armId >= 0) arm(armId) else capture(intent?.getLongExtra(REQUEST, -1L) ?: -1L)
            }
        }
        }
        // A delivered start that returned before promoting, or whose failure was swallowed, still
        // owes a foreground call.
        if (retires && !answered) answerAbandoned()
        // Stop when this instance's generation no longer owns the current promotion.
        if (registry.current()?.generation != generation) {
            // Only foreground state established during this command is removed; the stale
            // generation then stops.
            if (answered) {
                runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
                runCatching { OngoingNotice.leave(this, OngoingNotice.Owner.POSE) }
            }
            // stopSelfResult with this startId leaves the service running if a newer start has
            // been delivered since.
            halt(startId)
        }
        // Runs any deferred stop now that this start's count has been consumed.
        reconsider()
        return START_NOT_STICKY
    }

    private fun answerAbandoned() {
        // A live generation re-posts its current notification; if that fails,
        // the promotion is recorded as lost and any running capture is stopped.
        if ((camera || projection) && registry.current()?.generation == generation) {
            runCatching {
                foreground(
                    notification(shown ?: shown(evidence(status().value))),
                    types(microphone, connectedDevice, projection, camera),
                )
            }.onFailure {
                registry.failed(generation, it.javaClass.simpleName)
                runCatching {
                    getAppGraph(this).existingCaptureController()
                        ?.safetyStop("promotion_lost")
                }
                // Clearing every kind and the collector means the next promoted starts from
                // nothing; shown = null forces a fresh derivation.
                camera = false
                projection = false
                microphone = false
                connectedDevice = false
                notificationUpdates?.cancel()
                notificationUpdates = null
                shown = null
            }.onSuccess { return }
        }
        cleanupOnly =
            true // a lapsed promotion tears down even if stale evidence resurfaces
        // The cleanup notice meets the startForeground obligation; on API 34 and later its
        // short-service type leads the platform to call onTimeout, where timedOut tears down.
        runCatching { foreground(cleanupNotification(), cleanupType()) }
    }

    // Short-service type from API 34; earlier versions need no type.
    private fun cleanupType(): Int =
        if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
        else 0

    private fun cleanupNotification(): Notification {
        // "Not in use" only when the camera probe reports stopped and no stop
        // is left unconfirmed.
        val notConceivablyRunning =
            runCatching {
                // Any exception here yields false, which selects the request-ended wording.
                status().value.camera?.probe == SensorProbe.STOPPED &&
                    getAppGraph(this).existingCaptureController()?.stopUnconfirmed != true
            }.getOrDefault(false)
        // Unlike notification(), this notice is not marked ongoing and always ranks STANDBY.
        return OngoingNotice.ranked(Notification.Builder(this, "pose-session"), OngoingNotice.Rank.STANDBY)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Pose Video")
            .setContentText(
                if (notConceivablyRunning) AppGraph.NOTIFICATION_NOT_IN_USE
                else AppGraph.NOTIFICATION_REQUEST_ENDED,
            )
            .setContentIntent(open())
            .setOnlyAlertOnce(true)
            .setSortKey("0")
            .build()
    }

    /**
     * Both overloads, the single-argument one from API 34 and the typed one from API 35, route to
     * timedOut.
     */
    override fun onTimeout(startId: Int) = timedOut()

    override fun onTimeout(startId: Int, fgsType: Int) = timedOut()

    private fun timedOut() {
        // Acts only in cleanup mode for a generation that no longer owns the promotion; any other
        // timeout changes nothing here.
        if (cleanupOnly && registry.current()?.generation != generation) {
            runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
            runCatching { OngoingNotice.leave(this, OngoingNotice.Owner.POSE) }
            // With starts still issued the stop is deferred to reconsider instead of stopping now.
            if (issued.get() == 0) halt(null)
            else cleanupStopOwed = true
            return
        }
    }

    /**
     * Open hook; null means an unconditional stopSelf, while a start id lets a newer start keep
     * the service alive.
     */
    protected open fun halt(startId: Int?) {
        if (startId == null) stopSelf()
        else stopSelfResult(startId)
    }

    /**
     * Acts only when a controller exists and reports its foreground unusable for this generation:
     * the old generation is reported demoted as released, then every held kind, deferred stop and
     * the notice cache are reset under a new generation.
     */
    private fun renewIfRetired() {
        val controller = getAppGraph(this).existingCaptureController() ?: return
        if (controller.foreground.usable(generation)) return
        notificationUpdates?.cancel()
        notificationUpdates = null
        shown = null
        registry.demoted(generation, "released")
        generation = registry.newInstance()
        camera = false
        projection = false
        microphone = false
        connectedDevice = false
        withheld = null
        cleanupStopOwed = false
    }

    /**
     * Reached through release; while any start is issued the stop is withheld for this generation
     * so the pending delivery is handled first.
     */
    private fun leave() {
        if (issued.get() > 0) {
            withheld = generation
            return
        }
        withheld = null
        halt(lastStartId)
    }

    /**
     * Runs after each start command and after refused starts, and does nothing while starts remain
     * issued.
     */
    private fun reconsider() {
        if (issued.get() > 0) return
        // An owed cleanup stop is consumed once and halts only if still in cleanup for a
        // non-current generation; otherwise the withheld release below is checked.
        if (cleanupStopOwed) {
            cleanupStopOwed = false
            if (cleanupOnly && registry.current()?.generation != generation) {
                halt(lastStartId)
                return
            }
        }
        val release = withheld ?: return
        withheld = null
        if (release == generation) halt(lastStartId)
    }

    /**
     * Admission is checked before promotion to skip a stale request and again after it, so a
     * request revoked while startForeground ran counts as a failure and stops the capture.
     */
    private fun capture(requestId: Long) {
        val controller = getAppGraph(this).existingCaptureController() ?: return
        val promotion = controller.promotionRequest(requestId) ?: return
        if (!controller.promotionStillAllowed(promotion)) return
        val capturesAudio = promotion.microphone
        val isProjection = promotion.mediaProjection
        try {
            // Projection takes the request's microphone choice; a camera capture keeps a
            // microphone type already held. Example: held microphone true, camera request without
            // audio gives true; the same with a projection request gives false.
            val microphone = if (isProjection) capturesAudio else (this.microphone || capturesAudio)
            // check throws IllegalStateException, which the catch turns into a recorded failure
            // and a safety stop.
            check(
                !promotion.cameraRequired ||
                    checkSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED,
            )
            check(
                !capturesAudio ||
                    checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED,
            )
            // Reuse the cached notice if one exists so promotion does not re-derive evidence.
            val initial = shown ?: shown(evidence(status().value))
            foreground(
                notification(initial),
                types(microphone, connectedDevice, promotion.mediaProjection, promotion.cameraRequired),
            )
            check(controller.promotionStillAllowed(promotion)) { "promotion admission fenced" }
            // In this path the registry hears of the promotion only after the fence has passed.
            promoted(
                microphone,
                connectedDevice,
                promotion.mediaProjection,
                promotion.cameraRequired,
            )
        } catch (error: Exception) {
            registry.failed(generation, error.javaClass.simpleName)
            controller.safetyStop("promotion_failed")
        }
    }

    /**
     * Arming while projection is held and the controller's screen is selected is refused with a
     * null acknowledgement, leaving the projection promotion as it is.
     */
    private fun arm(armId: Long) {
        val availability = getAppGraph(this).backgroundAvailability()
        val request = availability.armRequest(armId) ?: return
        if (projection) {
            val controller = getAppGraph(this).existingCaptureController()
            val screen = controller?.screen
            if (screen != null && screen.selected) {
                request.acknowledge(null)
                return
            }
        }
        try {
            // Arming needs camera permission; a requested microphone is dropped, not failed, when
            // RECORD_AUDIO is missing.
            check(
                checkSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED,
            )
            val microphone =
                request.microphone &&
                    checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
            val initial = shown ?: shown(evidence(status().value))
            foreground(
                notification(initial),
                types(this.microphone || microphone, connectedDevice || request.connectedDevice),
            )
            check(availability.armStillAllowed(request)) { "arming fenced" }
            promoted(this.microphone || microphone, connectedDevice || request.connectedDevice)
            // The requester gets the registry's current promotion only if it belongs to this
            // generation, otherwise null.
            val promotion =
                registry.current()?.takeIf { it.generation == generation }
            request.acknowledge(promotion)
        } catch (error: Exception) {
            // A failure while the camera is already promoted leaves the registry's record intact;
            // the requester is still told null.
            if (!camera) {
                registry.failed(generation, error.javaClass.simpleName)
            }
            request.acknowledge(null)
        }
    }

    /**
     * API 30 and later get one bit per requested kind; on API 29 only a projection promotion
     * carries types, projection plus connected device, and everything else gets 0. Example on API
     * 30+: microphone true, connectedDevice false and projection false default cameraRequired to
     * true, giving CAMERA or MICROPHONE.
     */
    private fun types(
        microphone: Boolean,
        connectedDevice: Boolean,
        projection: Boolean = false,
        cameraRequired: Boolean = !projection,
    ): Int =
        when {
            Build.VERSION.SDK_INT >= 30 ->
                (if (cameraRequired) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0) or
                    (if (projection) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0) or
                    (if (microphone) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0) or
                    (if (connectedDevice) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0)
            Build.VERSION.SDK_INT >= 29 && projection ->
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
                    (if (connectedDevice) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0)
            else -> 0
        }

    /**
     * Records the kinds now held, clears cleanup state and reports them to the registry with an
     * elapsedRealtime timestamp.
     */
    private fun promoted(
        microphone: Boolean,
        connectedDevice: Boolean,
        projection: Boolean = false,
        cameraRequired: Boolean = !projection,
    ) {
        cleanupOnly = false
        cleanupStopOwed = false
        camera = cameraRequired
        this.projection = projection
        this.microphone = microphone
        this.connectedDevice = connectedDevice
        registry.promoted(
            generation,
            cameraRequired,
            microphone,
            SystemClock.elapsedRealtime(),
            connectedDevice,
            projection,
        )
        // Already collecting: the running collector keeps the graph objects it captured at launch.
        if (notificationUpdates != null) return
        val graph = getAppGraph(this)
        val controller = graph.existingCaptureController()
        val availability = graph.backgroundAvailability()
        // Re-derive the notice whenever the status, attempt, availability or
        // rider view changes, and repost it only when it differs.
        notificationUpdates =
            scope.launch {
                // Follow the current rider session's view, or null while none exists.
                val rider =
                    graph.rider.transformLatest { previous ->
                        emitAll(previous?.view ?: flowOf(null))
                    }
                // Without a controller a constant null keeps combine emitting for the other flows.
                val attempt = controller?.attempt ?: flowOf(null)
                // Only the status value is passed on; the other three flows serve as triggers
                // because evidence reads their current values directly.
                combine(status(), attempt, availability.state, rider) {
                    value,
                    _,
                    _,
                    _ ->
                    value
                }.collect { view ->
                    val announcement = shown(evidence(view))
                    // Shown is a data class, so equal text, detail, actions and icon choice skip
                    // the repost; notification() also refreshes the cache.
                    if (announcement != shown) update(notification(announcement))
                }
            }
    }

    /**
     * Open for substitution; supplies the EntryView that the initial notice and the collector
     * derive from.
     */
    protected open fun status(): StateFlow<AppGraph.EntryView> = getAppGraph(this).view

    /**
     * Reads current values without suspending, joining the given view with controller flags and
     * background availability. connected is true if realtime, local link or network is reported;
     * rider is derived only when a rider view exists, and may begin only if an activity has
     * started or background is ACTIVE.
     */
    protected open fun evidence(view: AppGraph.EntryView): Evidence {
        val graph = getAppGraph(this)
        val controller = graph.existingCaptureController()
        val availability = graph.backgroundAvailability().state.value
        return Evidence(
            armed =
                availability.status ==
                    BackgroundAvailability.Status.ACTIVE,
            connected = view.realtimeConnected || view.localLinked || view.networkAvailable,
            stopUnconfirmed = controller != null && controller.stopUnconfirmed,
            stopUnsaved = controller != null && controller.stopUnsaved,
            attempt = controller?.attempt?.value,
            camera = view.camera,
            enabling =
                availability.status ==
                    BackgroundAvailability.Status.ENABLING,
            startPending = controller != null && controller.promotionPending,
            rider =
                graph.rider.value?.view?.value?.let { control ->
                    riderRun(
                        control,
                        graph.activityStarted() ||
                            availability.status ==
                                BackgroundAvailability.Status.ACTIVE,
                    )
                },
        )
    }

    /** A point-in-time observation of the inputs [shown] derives from. */
    data class Evidence(
        val armed: Boolean = false,
        val connected: Boolean = true,
        val stopUnconfirmed: Boolean = false,
        val stopUnsaved: Boolean = false,
        val attempt: CaptureController.Attempt? = null,
        val camera: AppGraph.CameraStatus? = null,
        val enabling: Boolean = false,
        val startPending: Boolean = false,
        val rider: RiderRun? = null,
    )

    /** The notification-relevant summary of a [RiderControl] view; null when
     *  no rider view exists. */
    data class RiderRun(
        val text: String? = null,
        /** The run is counting down to its start. */
        val countdown: Boolean = false,
        /** The recording key offers beginning and a start is possible. */
        val canBegin: Boolean = false,
        val canEnd: Boolean = false,
    )

    /**
     * The rendered content of the notice; its equality decides whether a repost is needed.
     */
    private data class Shown(
        val text: String,
        val detail: String? = null,
        val actions: List<Action> = emptyList(),
        /** Shows the app icon instead of the recording glyph. */
        val neutralIcon: Boolean = false,
    )

    /**
     * Last notice built by notification(); null forces re-derivation from fresh evidence.
     */
    private var shown: Shown? = null

    private fun shown(evidence: Evidence): Shown {
        // Projection recording replaces the camera line with a screen line, naming the camera only
        // when camera is also held; rider text is not consulted then.
        val line =
            if (projection && cameraText(evidence) == AppGraph.NOTIFICATION_RECORDING) {
                if (camera) t("Recording screen and camera", "正在录制屏幕和摄像头")
                else t("Recording screen", "正在录制屏幕")
            } else {
                text(evidence)
            }
        val detail = detail(evidence)
        val actions = actions(evidence)
        // Example: no projection and cameraText STOPPED gives the app icon; every projection
        // notice uses the recording glyph.
        val neutralIcon =
            !projection &&
                cameraText(evidence).let {
                    it == AppGraph.NOTIFICATION_STOPPED ||
                        it == AppGraph.NOTIFICATION_AVAILABLE ||
                        it == AppGraph.NOTIFICATION_AVAILABLE_WAITING
                }
        return Shown(line, detail, actions, neutralIcon)
    }

    /** Neutral notices use the app icon; all others the recording glyph. */
    private fun statusIcon(next: Shown): Int =
        if (next.neutralIcon) R.drawable.ic_notification
        else android.R.drawable.presence_video_online

    @Suppress("BuilderSetStyle")
    private fun notification(next: Shown): Notification {
        // Cached before building, so shown reflects the last built notice even if posting it then
        // fails.
        shown = next
        return OngoingNotice.ranked(Notification.Builder(this, "pose-session"), rank(next))
            .setSmallIcon(statusIcon(next))
            .setContentTitle("Pose Video")
            .setContentText(next.text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSortKey("0")
            .setContentIntent(open())
            .also { builder -> next.detail?.let { builder.setSubText(it) } }
            .also { builder ->
                next.actions.forEach { action ->
                    val intent =
                        when (action) {
                            // OPEN reuses the content intent; the others restart this service with
                            // the action string, using the ordinal as request code so STOP and
                            // STOP_CAMERA, which share ACTION_STOP, still get separate
                            // PendingIntents.
                            Action.OPEN -> open()
                            else ->
                                PendingIntent.getService(
                                    this,
                                    action.ordinal,
                                    Intent(this, javaClass).setAction(action.intent),
                                    PendingIntent.FLAG_IMMUTABLE or
                                        PendingIntent.FLAG_UPDATE_CURRENT,
                                )
                        }
                    builder.addAction(
                        Notification.Action.Builder(null, action.label, intent).build(),
                    )
                }
            }
            .build()
    }

    /**
     * STANDBY only for a non-projection notice showing a standby text with no stop-type action;
     * for example STOPPED with just OPEN is standby, while any notice carrying STOP ranks
     * RECORDING.
     */
    private fun rank(next: Shown): OngoingNotice.Rank =
        if (!projection && next.text in standbyTexts() && next.actions.none { it in STOPS })
            OngoingNotice.Rank.STANDBY
        else OngoingNotice.Rank.RECORDING

    /**
     * Request code 0 with SINGLE_TOP: the live and cleanup notices share one PendingIntent that
     * brings up MainActivity.
     */
    private fun open(): PendingIntent =
        PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Open hook; a posting failure is swallowed and the collector keeps running.
     */
    protected open fun update(notification: Notification) {
        runCatching { OngoingNotice.post(this, OngoingNotice.Owner.POSE, notification) }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Task removal only asks the graph to leave a call; it neither stops capture nor the
        // service.
        runCatching { getAppGraph(this).leaveCallOnTaskRemoved() }
    }

    override fun onDestroy() {
        // Another instance may already be published; only this one is cleared.
        if (running == this) running = null
        scope.cancel()
        runCatching { OngoingNotice.leave(this, OngoingNotice.Owner.POSE) }
        // The controller is told of destruction before the registry records the demotion, both
        // keyed by this generation.
        val controller = getAppGraph(this).existingCaptureController()
        controller?.serviceDestroyed(generation)
        registry.demoted(generation, "destroyed")
        super.onDestroy()
    }

    /**
     * Pairs a display label with the service action the button fires; OPEN has none and opens the
     * activity instead.
     */
    enum class Action(
        private val text: S,
        internal val intent: String?,
    ) {
        OPEN(s("Open", "打开"), null),
        DISARM(s("Disarm", "停用"), ACTION_DISARM),
        STOP(s("Stop recording", "停止录制"), ACTION_STOP),
        STOP_DISARM(s("Stop and disarm", "停止并停用"), ACTION_STOP_DISARM),
        /**
         * Same stop action as STOP, labelled for the rider case where END is offered alongside it.
         */
        STOP_CAMERA(s("Stop this camera", "停止此相机"), ACTION_STOP),
        BEGIN(s("Start recording", "开始录制"), ACTION_BEGIN),
        END(s("Stop recording", "停止录制"), ACTION_END),
        ;

        val label: String
            get() = text.text
    }

    companion object {
        /**
         * Extra keys carrying the ids that capture and arm look up.
         */
        const val REQUEST = "foregroundAdmission"
        const val ARM = "backgroundArm"
        const val ACTION_STOP = "video.pose.app.action.STOP_RECORDING"
        const val ACTION_STOP_DISARM = "video.pose.app.action.STOP_AND_DISARM"
        const val ACTION_BEGIN = "video.pose.app.action.BEGIN_RUN"
        const val ACTION_END = "video.pose.app.action.END_RUN"
        const val ACTION_DISARM = "video.pose.app.action.DISARM"
        /**
         * Any of these on a notice keeps it at RECORDING rank.
         */
        private val STOPS = setOf(
            Action.STOP,
            Action.STOP_DISARM,
            Action.STOP_CAMERA,
            Action.END,
        )

        @Volatile
        private var running: PoseService? = null
        /**
         * Starts handed to the platform whose onStartCommand has not yet run; while positive,
         * stops are deferred. Raised in start, lowered on delivery or refusal, floored at zero.
         */
        private val issued = AtomicInteger()

        // The foreground-start hook; resetForTest restores this default.
        @Volatile
        internal var starter: (Context, Intent) -> Unit = { context, intent ->
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Both entry points send a start carrying only an extra and no action, which
         * onStartCommand counts as a delivery.
         */
        fun request(context: Context, requestId: Long) {
            val intent = Intent(context, PoseService::class.java).putExtra(REQUEST, requestId)
            start(context, intent)
        }

        fun arm(context: Context, armId: Long) {
            val intent = Intent(context, PoseService::class.java).putExtra(ARM, armId)
            start(context, intent)
        }

        private fun start(context: Context, intent: Intent) {
            // Counted before starting so the increment is in place before any delivery can
            // decrement it.
            issued.incrementAndGet()
            try {
                starter(context, intent)
            } catch (refused: Exception) {
                // A refused start owes no delivery: release its count.
                issued.updateAndGet { maxOf(0, it - 1) }
                // Let the running instance re-check on the main thread.
                Handler(Looper.getMainLooper()).post { running?.reconsider() }
                // The caller still receives the refusal after the count is released.
                throw refused
            }
        }

        /**
         * Posted to the main thread; a release naming any generation other than the running
         * instance's is ignored.
         */
        fun release(generation: Long) {
            Handler(Looper.getMainLooper()).post {
                val instance = running ?: return@post
                if (instance.generation == generation) instance.leave()
            }
        }

        /**
         * Example: media AVAILABLE with rider text present shows the rider text; media RECORDING
         * keeps RECORDING even when rider text exists.
         */
        fun text(e: Evidence): String {
            val media = cameraText(e)
            val run = e.rider?.text
            if (run != null) {
                // The rider's text replaces the standby texts, and the starting
                // text while the run counts down.
                val nothingToSay =
                    media == AppGraph.NOTIFICATION_AVAILABLE ||
                        media == AppGraph.NOTIFICATION_AVAILABLE_WAITING
                val neverSaid = e.rider?.countdown == true && media == AppGraph.NOTIFICATION_STARTING
                return if (nothingToSay || neverSaid) run else media
            }
            return media
        }

        /**
         * An unconfirmed stop overrides everything; availability text needs armed, and reaches the
         * line only where the camera probe reports stopped.
         */
        fun cameraText(e: Evidence): String {
            if (e.stopUnconfirmed) return AppGraph.NOTIFICATION_STOP_UNCONFIRMED
            val availability = when {
                !e.armed -> null
                e.connected -> AppGraph.NOTIFICATION_AVAILABLE
                else -> AppGraph.NOTIFICATION_AVAILABLE_WAITING
            }
            val camera = e.camera
            val attempt = e.attempt
            // No attempt: armed availability wins, then enabling, then a pending start. Example:
            // armed, connected, probe STOPPED gives AVAILABLE; unarmed with probe STOPPED gives
            // STOPPED.
            if (attempt == null) {
                return when {
                    availability != null -> cameraTextRest(camera, availability)
                    e.enabling -> AppGraph.NOTIFICATION_ENABLING
                    e.startPending -> AppGraph.NOTIFICATION_STARTING
                    else -> cameraTextRest(camera, availability)
                }
            }
            // The camera's execution belongs to this attempt.
            val mine =
                camera != null &&
                    attempt.owns(camera.executionId)
            val running =
                mine && camera != null &&
                    (
                        camera.sensorPhase == SensorPhase.START_REQUESTED ||
                            camera.sensorPhase == SensorPhase.RECORDING ||
                            camera.sensorPhase == SensorPhase.STOP_REQUESTED
                        )
            // A stopped attempt still reads as stopping while its own camera runs or no camera
            // status exists; a camera status from another execution, or none, means the attempt
            // has not reached the camera and reads as starting.
            return when {
                attempt.stopped ->
                    if (!running && camera != null) {
                        cameraTextRest(camera, availability)
                    } else {
                        AppGraph.NOTIFICATION_STOPPING
                    }
                mine && camera != null ->
                    when (camera.sensorPhase) {
                        SensorPhase.RECORDING ->
                            AppGraph.NOTIFICATION_RECORDING
                        SensorPhase.STOP_REQUESTED ->
                            AppGraph.NOTIFICATION_STOPPING
                        SensorPhase.FAILED ->
                            AppGraph.NOTIFICATION_PROBLEM
                        SensorPhase.IDLE ->
                            cameraTextRest(camera, availability)
                        SensorPhase.START_REQUESTED,
                        SensorPhase.RECOVERING,
                        -> AppGraph.NOTIFICATION_STARTING
                    }
                else -> AppGraph.NOTIFICATION_STARTING
            }
        }

        // Text when no owned capture is in flight: unknown, stopped (or the
        // availability text), or still stopping.
        private fun cameraTextRest(camera: AppGraph.CameraStatus?, availability: String?): String =
            when {
                camera == null -> AppGraph.NOTIFICATION_STATE_UNKNOWN
                // A stopped probe yields the availability text when armed, else STOPPED; any other
                // probe value counts as still stopping.
                camera.probe == SensorProbe.STOPPED ->
                    availability ?: AppGraph.NOTIFICATION_STOPPED
                else -> AppGraph.NOTIFICATION_STOPPING
            }

        /**
         * Subtext only for an unsaved stop, independent of the main line.
         */
        fun detail(e: Evidence): String? =
            if (e.stopUnsaved) AppGraph.NOTIFICATION_STOP_UNSAVED else null

        /**
         * Derived from cameraText so the buttons match the line. Example: armed and RECORDING with
         * no rider that can end gives STOP and STOP_DISARM, without OPEN; with such a rider, END,
         * STOP_CAMERA and STOP_DISARM.
         */
        fun actions(e: Evidence): List<Action> {
            val visible = cameraText(e)
            val camera =
                visible == AppGraph.NOTIFICATION_STARTING ||
                    visible == AppGraph.NOTIFICATION_RECORDING ||
                    visible == AppGraph.NOTIFICATION_STOPPING ||
                    visible == AppGraph.NOTIFICATION_PROBLEM
            val rider = e.rider
            return when {
                e.stopUnconfirmed -> listOf(Action.STOP, Action.OPEN)
                visible == AppGraph.NOTIFICATION_STATE_UNKNOWN ->
                    if (e.armed) listOf(Action.STOP, Action.STOP_DISARM, Action.OPEN)
                    else listOf(Action.STOP, Action.OPEN)
                camera -> when {
                    rider != null && rider.canEnd ->
                        listOf(
                            Action.END,
                            Action.STOP_CAMERA,
                            if (e.armed) Action.STOP_DISARM else Action.OPEN,
                        )
                    e.armed -> listOf(Action.STOP, Action.STOP_DISARM)
                    else -> listOf(Action.STOP, Action.OPEN)
                }
                visible == AppGraph.NOTIFICATION_ENABLING -> listOf(Action.DISARM, Action.OPEN)
                // Armed standby: END while a rider run can end, BEGIN only when it can begin and
                // cannot end, then DISARM and OPEN.
                e.armed -> listOfNotNull(
                    Action.END.takeIf { rider != null && rider.canEnd },
                    Action.BEGIN.takeIf {
                        rider != null && rider.canBegin && !rider.canEnd
                    },
                    Action.DISARM,
                    Action.OPEN,
                )
                else -> listOf(Action.OPEN)
            }
        }

        /**
         * Text stays null unless the view is valid and the recording key offers END, in which case
         * text() keeps the camera line.
         */
        fun riderRun(view: RiderControl.View, startable: Boolean): RiderRun {
            val key = recordingKeyAction(view)
            val canEnd = key == RecordingKeyAction.END
            val remainingMs = view.countdownRemainingMs
            // Whole seconds left, rounded up.
            val remaining = remainingMs?.let { (it + 999) / 1000 }?.toInt()
            val countingDown =
                canEnd && !view.endRequested &&
                    view.phase == RiderViewPhase.COUNTDOWN
            // At least 1, so an empty target map reads as one camera and uses the plain recording
            // text.
            val total = view.targets.size.coerceAtLeast(1)
            // A target counts once a frame was observed and it has no terminal state; three
            // targets with two such read as 2 of 3.
            val confirmed = view.targets.values.count { it.observedFrame && it.terminal == null }
            val text =
                if (!view.valid || !canEnd) null
                else when {
                    view.endRequested -> AppGraph.NOTIFICATION_RUN_STOPPING
                    countingDown ->
                        if (remaining != null && remaining > 0)
                            t(
                                "Recording starts in {seconds} s",
                                "录制将在 {seconds} 秒后开始",
                                "seconds" to remaining,
                            )
                        else AppGraph.NOTIFICATION_RUN_STARTING
                    view.phase == RiderViewPhase.RECORDING ->
                        if (total == 1) AppGraph.NOTIFICATION_RUN_RECORDING
                        else
                            t(
                                "Recording · {filming} of {cameras} cameras confirmed",
                                "录制中 · 已确认 {filming}/{cameras} 台相机",
                                "filming" to confirmed,
                                "cameras" to total,
                            )
                    view.phase == RiderViewPhase.RECORDING_UNCONFIRMED ->
                        AppGraph.NOTIFICATION_RUN_UNCONFIRMED
                    else -> AppGraph.NOTIFICATION_RUN_STARTING
                }
            // canBegin also needs startable, which evidence ties to a started activity or ACTIVE
            // background.
            return RiderRun(
                text = text,
                countdown = countingDown,
                canBegin = key == RecordingKeyAction.BEGIN && startable,
                canEnd = canEnd,
            )
        }

        /**
         * The texts that permit STANDBY rank; built anew on each call.
         */
        private fun standbyTexts() =
            setOf(
                AppGraph.NOTIFICATION_AVAILABLE,
                AppGraph.NOTIFICATION_AVAILABLE_WAITING,
                AppGraph.NOTIFICATION_ENABLING,
                AppGraph.NOTIFICATION_STOPPED,
            )

        /**
         * Clears the issued count and the published instance and restores the default starter; an
         * instance's own deferred-stop fields are untouched.
         */
        internal fun resetForTest() {
            issued.set(0)
            running = null
            starter = { context, intent ->
                ContextCompat.startForegroundService(context, intent)
            }
        }

        /**
         * Reason given to safetyStop when ACTION_STOP arrives from the notification.
         */
        const val STOP_REASON = "notification_stop"
    }
}
