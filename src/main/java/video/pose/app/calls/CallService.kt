/*
 * Hosts a call session inside a bound service. The owner binds and registers its reply Messenger
 * with message 1, then drives CallProcessCore through numbered Messages that the main-looper
 * handler decodes with CallIpc. Core callbacks travel the other way: each becomes a message sent
 * to the owner, and snapshots also feed CallsSide and the notification card. The core's generation
 * is shared state. When it is null there is no live session, and the start-command, unbind and
 * watchdog paths stop the service. The core toggles foreground promotion through foreground(),
 * which also arms a 15s pulse while a call is live.
 */
package video.pose.app.calls

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import video.pose.app.service.Notifications
import video.pose.app.service.OngoingNotice

class CallService : Service() {
    /**
     * Assigned in onCreate; the handler, pulse, watchdog and receiver all read it, so none of them
     * may run before onCreate.
     */
    private lateinit var core: CallProcessCore
    private lateinit var renderHost: CallRenderHost

    /**
     * Reply Messenger from the last successful message 1. send() drops messages while this is
     * null, and the watchdog treats null as "no owner bound".
     */
    private var owner: Messenger? = null
    /**
     * Death link on the current owner's binder. It is unlinked before a new owner is linked, so a
     * replaced owner's later death does not tear down the session.
     */
    private var ownerDeath: IBinder.DeathRecipient? = null
    /**
     * Becomes true on the first foreground() call with kinds and false on foreground(null). It
     * gates pulse arming and card refreshes.
     */
    private var inCall = false
    private var lastModel: ServiceNotificationModel? = null

    /**
     * Incoming messages and posted death callbacks both run on the main thread.
     */
    private val handler: Handler =
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) = handle(msg)
        }
    private val messenger = Messenger(handler)

    /** Pulses the owner every 15s while a session is live. */
    private val pulse: Runnable =
        object : Runnable {
            override fun run() {
                // The pulse stops rescheduling itself once the core has no generation;
                // foreground(null) also removes it.
                if (core.generation == null) return
                send(Message.obtain(null, 104))
                handler.postDelayed(this, 15_000)
            }
        }

    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?,
        ) {
            // Screen-off broadcasts are the only trigger for core.locked() here.
            if (intent?.action == Intent.ACTION_SCREEN_OFF) core.locked()
        }
    }

    override fun onCreate() {
        super.onCreate()
        renderHost = CallRenderHost(this)
        core =
            CallProcessCore(
                engine = engineFactory(this),
                snapshots = { snap ->
                    if (snap.connection == "released") renderHost.close()
                    send(CallIpc.snapshot(snap))
                    CallsSide.onProcess(snap)
                    refreshNotification()
                },
                released = { gen -> send(CallIpc.command(103, gen)) },
                foreground = { kinds -> foreground(kinds) },
                capabilityReleased = { gen, reason, revoked ->
                    send(CallIpc.capabilityReleased(gen, reason, revoked))
                },
                screenWanted = { gen -> send(CallIpc.command(107, gen)) },
                screenEnded = { gen, cause, revoked ->
                    send(CallIpc.screenEnded(gen, cause, revoked))
                },
                projections = {
                    (it as? IntentConsent)?.let { consent ->
                        getSystemService(MediaProjectionManager::class.java)
                            ?.getMediaProjection(consent.resultCode, consent.data)
                            ?.let { p -> AndroidProjection(p, handler) }
                    }
                },
                captions = { gen, data ->
                    send(CallIpc.caption(gen, data))
                },
            )
        // Registration failure is swallowed: the service then runs without lock signals, and the
        // matching unregister in onDestroy is wrapped as well.
        runCatching {
            ContextCompat.registerReceiver(
                this,
                screenOff,
                IntentFilter(Intent.ACTION_SCREEN_OFF),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
        CallsSide.attach(core) { send(it) }
        // The watchdog is posted once, ORPHAN_MS after creation, and not reposted. Later orphaning
        // is handled by onUnbind and onStartCommand.
        handler.postDelayed(orphanCheck, ORPHAN_MS)
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        CallsSide.onStartCommand(intent)
        // With no session there is nothing to run: exit instead of waiting
        // for the orphan watchdog.
        if (core.generation == null) stopSelf(startId)
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        renderHost.close()
        core.ownerDied()
        // No live session: exit now.
        if (core.generation == null) stopSelf()
        // Returning false means onRebind is not requested for later binds.
        return false
    }

    override fun onDestroy() {
        renderHost.close()
        core.ownerDied()
        handler.removeCallbacks(orphanCheck)
        CallsSide.detach(core)
        runCatching { unregisterReceiver(screenOff) }
        super.onDestroy()
    }

    /** Orphan watchdog: with no owner bound and no call, the process exits. */
    private val orphanCheck: Runnable =
        Runnable {
            if (owner == null && core.generation == null) {
                stopSelf()
                // Killing the process also drops companion state, so a replaced engineFactory
                // reverts to its default in a new process.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }

    /**
     * Dispatches on msg.what; values outside 1–16 are ignored.
     */
    private fun handle(msg: Message) {
        when (msg.what) {
            1 ->
                msg.replyTo?.let { reply ->
                    ownerDeath?.let { old ->
                        runCatching { owner?.binder?.unlinkToDeath(old, 0) }
                    }
                    // Binder death callbacks arrive off the main thread, so teardown is posted to
                    // the handler to keep core and render-host access on one thread.
                    val d =
                        IBinder.DeathRecipient {
                            handler.post {
                                renderHost.close()
                                core.ownerDied()
                            }
                        }
                    // If linking fails, the core is told the owner died and no 101 acknowledgement
                    // is sent.
                    if (runCatching { reply.binder.linkToDeath(d, 0) }.isSuccess) {
                        // A different owner binder: the render host drops its
                        // per-owner state.
                        if (owner?.binder != reply.binder) renderHost.resetOwner()
                        owner = reply
                        ownerDeath = d
                        // The acknowledgement carries this process's pid in arg1.
                        send(Message.obtain(null, 101, Process.myPid(), 0))
                    } else {
                        core.ownerDied(); return
                    }
                }

            // A message without a grant is dropped, and no session is joined.
            2 ->
                CallIpc.grant(msg)?.let {
                    // Set before the join so the session starts with the
                    // current denoiser value.
                    CallAudio.windDenoise =
                        CallIpc.windDenoise(msg)
                    // The revision is passed only when the mic is requested on; otherwise 0L.
                    core.join(
                        CallIpc.generation(msg),
                        it,
                        if (CallIpc.mic(msg)) CallIpc.revision(msg) else 0L,
                    )
                }

            3 ->
                core.setMic(CallIpc.generation(msg), CallIpc.mic(msg), CallIpc.revision(msg))

            // On a generation mismatch the release still goes to the core, but the render host,
            // which belongs to the current session, is left alone.
            4 -> {
                // Tear the render graph down before the session is released.
                if (CallIpc.generation(msg) == core.generation) renderHost.close()
                core.release(CallIpc.generation(msg))
            }

            5 ->
                CallIpc.grant(msg)?.let { core.renew(CallIpc.generation(msg), it) }

            6 ->
                core.setCamera(
                    CallIpc.generation(msg),
                    CallIpc.on(msg),
                    CallIpc.revision(msg),
                    CallIpc.front(msg),
                )

            7 ->
                core.switchCamera(CallIpc.generation(msg))

            8 ->
                CallIpc.budget(msg).let { (payload, blocks) ->
                    core.setBudget(CallIpc.generation(msg), payload, blocks)
                }

            9 ->
                CallIpc.grant(msg)?.let {
                    core.screenStart(CallIpc.generation(msg), CallIpc.revision(msg), it)
                }

            10 ->
                core.screenStop(CallIpc.generation(msg), CallIpc.revision(msg))

            11 ->
                CallIpc.grant(msg)?.let {
                    core.renewScreen(CallIpc.generation(msg), CallIpc.revision(msg), it)
                }

            12 -> {
                // Rosters from any generation reach CallsSide. The render host closes only for the
                // current generation when app video is hidden or cameras are collapsed.
                val roster = CallIpc.roster(msg)
                CallsSide.onRoster(roster)
                if (
                    roster.generation == core.generation &&
                    (!roster.appVideoVisible || roster.camerasCollapsed)
                ) {
                    renderHost.close()
                }
                refreshNotification()
            }

            13 ->
                core.setCaptionBot(CallIpc.generation(msg), CallIpc.captionBot(msg))

            14 ->
                core.micTap(
                    CallIpc.generation(msg),
                    CallIpc.tapId(msg),
                    CallIpc.tapSink(msg)?.let { PfdPcmSink(it) },
                )

            15 -> {
                val target = CallIpc.renderTarget(msg)
                // A render target is applied only if it comes from the registered owner's binder
                // for the current generation. Any other target has its surface released so the
                // service does not hold it.
                if (
                    CallIpc.generation(msg) == core.generation &&
                    msg.replyTo?.binder == owner?.binder
                ) {
                    renderHost.apply(target)
                } else {
                    target.surface?.release()
                }
            }

            16 -> {
                val generation = CallIpc.generation(msg)
                val data = msg.data
                // Camera control reads the raw bundle keys ccKind, ccA and ccB; absent keys yield
                // the Bundle defaults of 0.
                core.cameraControl(
                    generation,
                    data.getInt("ccKind"),
                    data.getFloat("ccA"),
                    data.getFloat("ccB"),
                )
            }
        }
    }

    private fun send(msg: Message) {
        // Send failures are swallowed.
        runCatching { owner?.send(msg) } // a dead owner surfaces via its death link
    }

    /** Post (or drop) the call card around a session; the first post also
     * starts the service. Returns whether the foreground promotion succeeded. */
    private fun foreground(kinds: Set<Capability>?): Boolean {
        // Null kinds means the session ended: stop the pulse, remove the card and stop the
        // service.
        if (kinds == null) {
            inCall = false
            handler.removeCallbacks(pulse)
            runCatching {
                ServiceCompat.stopForeground(
                    this,
                    ServiceCompat.STOP_FOREGROUND_REMOVE,
                )
            }
            stopSelf()
            return true
        }
        val wasIdle = !inCall
        // The first promotion after idle also starts the service by intent, so it stays alive
        // after the owner unbinds until stopSelf.
        if (wasIdle) runCatching { startService(Intent(this, CallService::class.java)) }
        val posted =
            try {
                ServiceCompat.startForeground(
                    this,
                    Notifications.ID,
                    OngoingNotice.overCall(this, notification()),
                    typeBits(kinds),
                )
                true
            } catch (e: RuntimeException) {
                false
            }
        // inCall and the pulse are set whenever the call began from idle, even if the promotion
        // threw and posted is false.
        if (wasIdle) {
            inCall = true
            handler.removeCallbacks(pulse)
            handler.postDelayed(pulse, 15_000)
        }
        return posted
    }

    /**
     * For example, on a Q device with MIC and CAMERA, the R branch is skipped and SCREEN is
     * absent, so bits stay 0 and fall back to MEDIA_PLAYBACK. On R with MIC alone the result is
     * MICROPHONE, and below Q it is always 0.
     */
    private fun typeBits(kinds: Set<Capability>): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
        var bits = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Capability.MIC in kinds) bits = bits or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (Capability.CAMERA in kinds) bits = bits or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        if (Capability.SCREEN in kinds) bits = bits or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        if (bits == 0) bits = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        return bits
    }

    /** Re-post the card only when its model changed. */
    private fun refreshNotification() {
        if (!inCall) return
        val model = ServiceNotificationModel.of(CallsSide.state.value)
        if (model == lastModel) return
        // lastModel is updated before the paint check, so a change skipped while painting is
        // disallowed is not posted until the model changes again.
        lastModel = model
        // The card refreshes only while OngoingNotice allows painting.
        if (!OngoingNotice.callMayPaint(this)) return
        runCatching {
            getSystemService(NotificationManager::class.java)
                ?.notify(Notifications.ID, notification())
        }
    }

    /** The session card, or the generic call card when none can be built. */
    private fun notification(): Notification {
        // Channels are ensured on every build; a failure here still lets a card be built.
        runCatching { Notifications.ensureChannels(this) }
        return CallServiceNotification.build(this, "pose-session", CallsSide.state.value)
            ?: OngoingNotice.callCard(this)
    }

    companion object {
        /** Builds the call engine for a service instance; defaults to the
         * unavailable engine. */
        @Volatile
        var engineFactory: (Context) -> CallProcessEngine = { UnavailableCallEngine }

        /** The orphan watchdog window. */
        const val ORPHAN_MS = 5_000L
    }
}
