/*
 * Runs a foreground service that holds the talk notification while the app listens for voice.
 * Commands only record intent in flags (a pending start, an owed stop, the desired listening
 * state), and advance() then carries it out: it promotes to the foreground, adopts the
 * controller's listening value, updates the locks or leaves. While running, collectors on the
 * controller's listening, connection and playback flows call advance() again on every emission.
 * Failures are routed to noteFailure, which marks the session broken and forces a stop. The
 * running and microphoneReady flows publish the result process-wide.
 */
package video.pose.app.chat

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import video.pose.app.MainActivity
import video.pose.app.service.Notifications
import video.pose.app.service.OngoingNotice
import video.pose.app.ui.t

/**
 * Foreground service that owns the persistent talk notification while
 * listening, offering tap-to-reopen, Talk and Stop listening actions.
 *
 * Driven by the [TalkServiceController] registered through [attach].
 */
open class TalkService : Service() {
    companion object {
        /** Whether an Activity of this process is resumed; listening only starts then. */
        @Volatile private var resumed = false

        /**
         * Callers must report both resume and pause; startContained refuses to dispatch while this
         * is false.
         */
        fun activityResumed(resumed: Boolean) { this.resumed = resumed }

        /** Test seam: dispatches the listening-start intent. */
        @Volatile internal var starter: (Context, Intent) -> Unit = { c, i -> c.startService(i) }

        /**
         * Becomes true on attach; only resetForTest clears it again.
         */
        internal val controllerAttached: Boolean get() = attached != null

        /**
         * Returns false without dispatching when no Activity is resumed or when the starter
         * throws. Otherwise the ACTION_START intent becomes pendingStart in onStartCommand.
         */
        fun startContained(context: Context): Boolean {
            if (!resumed) {
                Log.w("posevideo", "talk listen start refused: no resumed Activity")
                return false
            }
            return try {
                val intent = Intent(context, TalkService::class.java)
                    .setAction(ACTION_START)
                starter(context, intent)
                true
            } catch (e: Exception) {
                Log.w("posevideo", "talk listen start refused: ${e.message}")
                false
            }
        }

        /** Ask the OS to start the talk service. */
        fun start(context: Context): Boolean = startContained(context)

        /** Stop the service. Safe to call when not started. */
        fun stop(context: Context) {
            // Unlike ACTION_STOP, this skips the controller's stopListening; onDestroy only tears
            // down foreground state, the notification and the locks.
            runCatching { context.stopService(Intent(context, TalkService::class.java)) }
        }



        /** Action set on the activity intent opened from the
         *  notification, restoring the app visibly. */
        const val ACTION_OPEN_APP = "video.pose.app.action.OPEN_APP"

        /** Action intent dispatched by the notification's Talk button.
         *  Handled by [onStartCommand], which toggles talk on the
         *  registered controller. */
        const val ACTION_TALK = "video.pose.app.action.TALK_TOGGLE"
        /** Start listening and promote the service to the foreground. */
        const val ACTION_START = "video.pose.app.action.TALK_LISTEN_START"
        /** Stop listening and leave the foreground. */
        const val ACTION_STOP = "video.pose.app.action.TALK_LISTEN_STOP"

        /**
         * Distinct request codes keep the tap and Talk PendingIntents apart even though both can
         * wrap the same activity intent; otherwise FLAG_UPDATE_CURRENT would merge them.
         */
        private const val REQUEST_TAP = 1
        private const val REQUEST_TALK = 2
        private const val REQUEST_STOP = 3

        /** Fixed ongoing-listening label (locale only). */
        internal val TEXT: String = t("Listening", "收听中")

        /** True while the service runs promoted to the foreground. */
        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running

        /** True while RECORD_AUDIO is granted and, on Android 11+, the
         *  service was promoted with the microphone foreground type. */
        private val _microphoneReady = MutableStateFlow(false)
        val microphoneReady: StateFlow<Boolean> = _microphoneReady

        /** Registers the process-global controller. */
        fun attach(controller: TalkServiceController) {
            attached = controller
        }

        /**
         * Volatile so a controller attached on another thread is visible to the service.
         */
        @Volatile private var attached: TalkServiceController? = null

        /**
         * Restores every companion field, including the default starter.
         */
        internal fun resetForTest() {
            attached = null
            resumed = false
            _running.value = false
            _microphoneReady.value = false
            starter = { c, i -> c.startService(i) }
        }
    }

    /**
     * Replaced by renewIfStopped, because leave cancels it and a cancelled scope cannot launch
     * collectors.
     */
    private var scope: CoroutineScope = newScope()
    /**
     * Stays false until adoptDesire or the listening collector sets it, so advance stops the
     * service unless a promotion adopts a true value.
     */
    private var desiredListen = false
    private var phase = Phase.IDLE
    /**
     * Guards re-entry: on Main.immediate the collectors launched inside startRunning can run
     * synchronously and call advance, which then returns early.
     */
    private var promoting = false
    private var pendingStart = false
    /** Fail-safe session-level intent. New work sets this, then advance performs it. */
    private var stopOwed = false
    /**
     * Sticky until renewIfStopped; while set, advance always leaves.
     */
    private var broken = false
    private var stopWhy = "stop"
    /**
     * stopSelfResult only stops the service if no start command newer than this id has arrived.
     */
    private var lastStartId = 0
    private var observing = false
    private var promoted = false
    private var microphonePromoted = false
    private var heldTypes = 0
    /**
     * Null forces the first refresh after promotion to post a notification.
     */
    private var shownEligible: Boolean? = null
    private var activeConnection = false
    private var activePlayback = false
    private var hold: TalkServiceLocks? = null

    /**
     * SupervisorJob keeps one failing collector from cancelling the other, and the handler turns
     * uncaught failures into a stop through noteFailure.
     */
    private fun newScope() =
        CoroutineScope(
            Dispatchers.Main.immediate + SupervisorJob() +
                CoroutineExceptionHandler { _, t -> noteFailure("collector", t) },
        )

    protected open fun getController(): TalkServiceController? = attached

    /** Test seam. */
    protected open fun createLocks(): TalkServiceLocks =
        TalkServiceLocks(TalkServiceLocks.platform(this))

    /**
     * Starts the foreground with the notification from OngoingNotice.shown under the given type
     * mask, then records it as held.
     */
    protected open fun promote(n: Notification, types: Int) {
        ServiceCompat.startForeground(
            this, Notifications.ID,
            OngoingNotice.shown(this, OngoingNotice.Owner.TALK, n), types,
        )
        OngoingNotice.held(OngoingNotice.Owner.TALK, n)
    }

    /** Test seam. Production asks the platform to leave foreground mode. */
    protected open fun stopForegroundNow() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    protected open fun postNotification(n: Notification) {
        OngoingNotice.post(this, OngoingNotice.Owner.TALK, n)
    }

    protected open fun cancelNotification() {
        OngoingNotice.leave(this, OngoingNotice.Owner.TALK)
    }

    /**
     * Channel failures are only logged. If lock creation throws, hold stays null and every later
     * use of it is null-safe.
     */
    override fun onCreate() {
        super.onCreate()
        runCatching { Notifications.ensureChannels(this) }
            .onFailure { Log.w("posevideo", "talk channels failed: ${it.message}") }
        hold = runCatching { createLocks() }.getOrNull()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Removing the task does not stop listening. */
    override fun onTaskRemoved(rootIntent: Intent?) {}

    /**
     * The result is START_NOT_STICKY, so the system does not recreate the service after killing
     * it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        runCatching {
            lastStartId = startId
            // Runs first so that a command arriving after leave rebuilds a fresh session.
            renewIfStopped()
            when (intent?.action) {
                ACTION_STOP -> {
                    // A controller failure is ignored, so the stop happens regardless.
                    runCatching { getController()?.stopListening() }
                    wantOff("stop_action")
                }
                ACTION_START -> {
                    pendingStart = true
                }
                ACTION_TALK -> onTalk()
            }
        }.onFailure { noteFailure("command", it) }
        // Runs even if command handling failed, so a recorded failure still leads to leave.
        runCatching { advance() }.onFailure { noteFailure("transition", it) }
        return START_NOT_STICKY
    }

    /** Promotes on a pending start, then either leaves or updates the locks. */
    internal fun advance() {
        if (phase == Phase.DESTROYED || phase == Phase.STOPPING || promoting) return
        if (pendingStart) {
            pendingStart = false
            promoting = true
            // The finally clears promoting even if startRunning throws. onStartCommand's
            // runCatching then calls noteFailure, whose advance leaves.
            val started = try {
                startRunning()
            } finally {
                promoting = false
            }
            // Promotion comes before the listening check, so a start with listening already off
            // promotes and then leaves at once.
            if (started) adoptDesire()
            else {
                Log.w("posevideo", "talk promotion refused; stopping without Listen")
                broken = true
                stopOwed = true
                stopWhy = "promotion_failed"
            }
        }
        // Example: an ACTION_TALK on an idle service is ignored by onTalk, desiredListen is still
        // false, so the service stops here.
        if (stopOwed || broken || !desiredListen) {
            leave(stopWhy)
            return
        }
        if (phase == Phase.RUNNING) {
            // The locks follow connection and playback only while running.
            runCatching { hold?.update(activeConnection, activePlayback, "talk") }
        }
    }

    private fun adoptDesire() {
        desiredListen = authoritativeListen()
        // When listening is on but broken is set, nothing changes and advance leaves because of
        // broken.
        if (desiredListen && !broken) {
            stopOwed = false
            stopWhy = "run"
        } else if (!desiredListen) {
            stopOwed = true
            stopWhy = "listen_off"
        }
    }

    private fun wantOff(why: String) {
        desiredListen = false
        stopOwed = true
        stopWhy = why
    }

    /**
     * A missing controller or a throwing read counts as not listening.
     */
    private fun authoritativeListen(): Boolean =
        runCatching { getController()?.listening?.value ?: false }.getOrDefault(false)

    private fun startRunning(): Boolean {
        val controller = getController() ?: return false
        val granted = hasRecordAudio()
        val strongTypes = types(granted)
        // Decides whether the first notification's Talk button targets the service. Example: on
        // Android 12 with permission, strongTypes includes the microphone type, so this is true.
        // On Android 10 strongTypes is 0, so it equals granted.
        val preferrable = granted && (strongTypes == 0 || getMicrophoneType() and strongTypes != 0)
        val primary = notification(controller, preferrable)
        val strongAdmitted = tryPromote(primary, strongTypes)
        // Falls back to a promotion without the microphone type.
        val committedTypes = strongAdmitted ?: tryPromote(notification(controller, false), types(false))
        if (committedTypes == null) {
            _microphoneReady.value = false
            return false
        }
        promoted = true
        heldTypes = committedTypes
        // legalMask may have stripped the microphone type, so this is derived from the committed
        // mask, not from the requested one.
        microphonePromoted = granted && (committedTypes == 0 || getMicrophoneType() and committedTypes != 0)
        _microphoneReady.value = microphoneEligible()
        phase = Phase.RUNNING
        _running.value = true
        // Runs before refresh. The collectors' advance calls return early because promoting is
        // still set.
        observe(controller)
        refresh(controller)
        return true
    }

    private fun leave(why: String) {
        // The STOPPING phase makes leave run once and blocks advance until renewIfStopped.
        if (phase == Phase.STOPPING || phase == Phase.DESTROYED) return
        phase = Phase.STOPPING
        _running.value = false
        _microphoneReady.value = false
        // Each teardown step is wrapped so one failure does not skip the rest; cancelling the
        // scope ends both collectors before the service stops itself.
        runCatching { stopForegroundNow() }
        runCatching { cancelNotification() }
        runCatching { hold?.release(why) }
        runCatching { scope.cancel() }
        observing = false
        runCatching { if (lastStartId > 0) stopSelfResult(lastStartId) else stopSelf() }
        Log.i("posevideo", "talk service stopped ($why)")
    }

    private fun renewIfStopped() {
        if (phase != Phase.STOPPING && phase != Phase.DESTROYED) return
        // desiredListen and pendingStart are kept; after a promotion adoptDesire overwrites
        // desiredListen.
        phase = Phase.IDLE
        promoted = false
        microphonePromoted = false
        _microphoneReady.value = false
        heldTypes = 0
        shownEligible = null
        stopOwed = false
        broken = false
        observing = false
        scope = newScope()
    }

    override fun onDestroy() {
        // DESTROYED makes both advance and leave return immediately.
        phase = Phase.DESTROYED
        _microphoneReady.value = false
        runCatching { scope.cancel() }
        runCatching { stopForegroundNow() }
        runCatching { cancelNotification() }
        runCatching { hold?.release("destroyed") }
        super.onDestroy()
    }

    private enum class Phase { IDLE, RUNNING, STOPPING, DESTROYED }

    /**
     * Each emission from either collector runs advance. combine emits only after both flows have
     * produced a value.
     */
    private fun observe(controller: TalkServiceController) {
        if (observing) return
        observing = true
        scope.launch { contain("listen") {
            controller.listening.collect { v ->
                desiredListen = v
                // A listening change to false is recorded as an owed stop, which advance then
                // performs.
                if (!v) {
                    stopOwed = true
                    stopWhy = "listen_off"
                }
                advance()
            }
        } }
        scope.launch { contain("locks") {
            combine(controller.connectionActive, controller.playbackActive, ::Pair).collect { (c, p) ->
                activeConnection = c
                activePlayback = p
                advance()
            }
        } }
    }

    /**
     * Rethrowing cancellation lets scope.cancel end the collectors without counting as a failure.
     */
    private suspend fun contain(what: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (error: CancellationException) {
            // Cancellation must keep propagating.
            throw error
        } catch (t: Throwable) {
            noteFailure(what, t)
        }
    }

    internal fun noteFailure(what: String, t: Throwable) {
        Log.w("posevideo", "talk service $what failed: ${t.message}")
        broken = true
        stopOwed = true
        stopWhy = "${what}_failed"
        // If this happens during promotion, advance returns because of promoting. The outer
        // advance still leaves, since adoptDesire keeps the owed stop while broken.
        runCatching { advance() }
    }

    private fun refresh(controller: TalkServiceController) {
        // Only called from startRunning. It reposts only when microphone eligibility differs from
        // what the current notification shows.
        if (phase != Phase.RUNNING) return
        val eligible = microphoneEligible()
        if (eligible == shownEligible) return
        shownEligible = eligible
        runCatching { postNotification(notification(controller, eligible)) }
            .onFailure { Log.w("posevideo", "talk notification refused: ${it.message}") }
    }

    private fun onTalk() {
        val controller = getController() ?: return
        // A notification can still route Talk here after the microphone was lost; the permission
        // is checked again below.
        if (phase != Phase.RUNNING) return
        if (!sendable(controller)) {
            Log.i("posevideo", "talk action ignored: this phone cannot send voice")
            return
        }
        if (microphoneEligible()) {
            runCatching { controller.toggleTalk() }
                .onFailure { Log.w("posevideo", "talk toggle failed: ${it.message}") }
            return
        }
        // Without the microphone, open the app instead.
        val launch = runCatching { Intent(controller.activityIntent()) }.getOrNull() ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { startActivity(launch) }.onFailure {
            Log.i("posevideo", "talk permission UI could not open: ${it.message}")
        }
    }

    /** Test seam. Foreground service types to request; none below Android 11. */
    protected open fun types(microphone: Boolean): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Example: on Android 11+ without the microphone this gives the media playback and
            // connected device types; with the microphone it adds the microphone type.
            var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            if (microphone) types = types or getMicrophoneType()
            types
        } else {
            0
        }

    /** Returns the promoted types, or null when the platform refused. */
    private fun tryPromote(notification: Notification, types: Int): Int? =
        runCatching {
            // The mask actually passed to the platform is returned, so callers record what was
            // committed.
            val committed = legalMask(types)
            promote(notification, committed)
            committed
        }.onFailure {
            Log.w("posevideo", "talk foreground start refused (types=$types): ${it.message}")
        }.getOrNull()

    /**
     * Without RECORD_AUDIO, the microphone bit is cleared from the mask.
     */
    private fun legalMask(types: Int): Int =
        if (hasRecordAudio()) types else types and getMicrophoneType().inv()

    private fun notification(controller: TalkServiceController, eligible: Boolean): Notification {
        // Channels created in TalkService.onCreate() before any
        // notification construction runs.
        val launchPi = tapIntent(controller)
        // Uses the "pose-session" channel, which onCreate created through ensureChannels.
        val builder = OngoingNotice.ranked(Notification.Builder(this, "pose-session"), OngoingNotice.Rank.LISTENING)
            .setSmallIcon(video.pose.app.R.drawable.ic_notification)
            .setContentTitle("Pose Video")
            .setContentText(TEXT)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(launchPi)
        // The Talk action is left out when the controller reports voice as not sendable or fails
        // to answer.
        if (sendable(controller)) {
            // Talk only where this phone can send voice.
            val talkPi = actionIntent(controller, eligible)
            builder.addAction(
                Notification.Action.Builder(
                    null,
                    t("Talk", "对讲"),
                    talkPi,
                ).build(),
            )
        }
        // Stop listening is always offered and reaches onStartCommand as ACTION_STOP.
        builder.addAction(
            Notification.Action.Builder(
                null,
                t("Stop listening", "停止收听"),
                serviceIntent(ACTION_STOP, REQUEST_STOP),
            ).build(),
        )
        return builder.build()
    }

    private fun sendable(controller: TalkServiceController): Boolean =
        runCatching { controller.voiceSendable }.getOrDefault(false)

    /**
     * When the microphone is eligible, Talk goes to the service. Otherwise it opens the activity,
     * where the user can deal with the microphone.
     */
    private fun actionIntent(controller: TalkServiceController, eligible: Boolean): PendingIntent =
        if (eligible) {
            serviceIntent(ACTION_TALK, REQUEST_TALK)
        } else {
            PendingIntent.getActivity(
                this, REQUEST_TALK, activityIntent(controller),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

    private fun serviceIntent(action: String, request: Int): PendingIntent =
        PendingIntent.getService(
            this, request, Intent(this, TalkService::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun tapIntent(controller: TalkServiceController): PendingIntent =
        PendingIntent.getActivity(
            this, REQUEST_TAP, activityIntent(controller),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Falls back to MainActivity when there is no controller or it throws. The action is always
     * overwritten with ACTION_OPEN_APP.
     */
    private fun activityIntent(controller: TalkServiceController?): Intent =
        (runCatching { controller?.activityIntent() }.getOrNull()
            ?: Intent(this, MainActivity::class.java))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .setAction(ACTION_OPEN_APP)

    private fun hasRecordAudio(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Below Android 11 there are no foreground types, so the permission alone is enough.
     */
    private fun microphoneEligible(): Boolean =
        hasRecordAudio() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || microphonePromoted)

    private fun getMicrophoneType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            0
        }

}
