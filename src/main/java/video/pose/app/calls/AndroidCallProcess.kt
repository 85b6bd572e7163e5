/*
 * Connects the app to a service in a separate process and talks to it only through Messenger
 * messages. Each public call is moved onto the main looper by onMain, which owns all shared state:
 * the binding flag, the service messenger and binder, the message queue, the retained render
 * target and the released-generation watermark. Outgoing messages go through send, which queues
 * them while a bind is pending; onServiceConnected sends a hello and then flushes the queue in
 * order. Replies arrive in inbox, where the what code picks the Listener callback. Every kind of
 * connection loss ends in died, which clears the state and reports onDied once per binding.
 */
package video.pose.app.calls

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import video.pose.app.media.VoiceDenoise

/**
 * Binds `CallService`, which runs in the separate `:calls` process, and
 * exchanges only [CallIpc] messages with it. [kill] forces that process down
 * by PID.
 */
class AndroidCallProcess(
    context: Context,
    private val findCallsPid: () -> Int? = { callsPid(context.applicationContext) },
    private val killPid: (Int) -> Unit = { Process.killProcess(it) },
) : CallProcessLink {
    // The same application context is used for bindService and unbindService, so both act on one
    // binding.
    private val app: Context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    // Holds messages sent after bindService but before a messenger exists; cleared by unbind, so
    // nothing queued survives a teardown.
    private val queued = ArrayDeque<Message>()
    internal val queuedForTest: List<Int> get() = queued.map { it.what }
    private var listener: CallProcessLink.Listener? = null
    private var bound = false
    private var service: Messenger? = null
    private var serviceBinder: IBinder? = null
    // Reported by the service with code 101 in arg1; kill uses it before falling back to a lookup
    // in the process list.
    private var pid: Int? = null
    // Highest generation passed to release. Join, renew, screen start and renew, roster and render
    // target for a generation at or below it are dropped; after release(5), join(5) is ignored and
    // join(6) is sent.
    private var releasedUpTo = 0L
    // Last target that has a surface, paired with its generation; it is sent again after a
    // reconnect and on some roster updates.
    private var renderTarget: Pair<Long, CallRenderTarget>? = null

    // The service's replies land here on the main looper, the same thread that changes this
    // class's state.
    private val inbox = Messenger(object : Handler(Looper.getMainLooper()) {
        @Suppress("DEPRECATION")
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                101 -> onPid(msg.arg1)
                102 -> listener?.onSnapshot(CallIpc.snapshot(msg))
                103 -> listener?.onReleased(CallIpc.generation(msg))
                104 -> listener?.onPulse()
                105 -> {
                    // A message whose payload cannot be parsed is ignored rather than forwarded as
                    // null.
                    val c = CallIpc.capability(msg) ?: return
                    listener?.onCapabilityReleased(
                        CallIpc.generation(msg),
                        c,
                        CallIpc.revision(msg)
                    )
                }
                106 -> {
                    val request = CallIpc.request(msg) ?: return
                    listener?.onRequest(
                        CallIpc.generation(msg),
                        request
                    )
                }
                107 -> listener?.onScreenWanted(CallIpc.generation(msg))
                108 -> listener?.onScreenEnded(
                    CallIpc.generation(msg),
                    CallIpc.revision(msg),
                    CallIpc.note(msg)
                )
                109 -> {
                    val caption = CallIpc.caption(msg) ?: return
                    listener?.onCaption(
                        CallIpc.generation(msg),
                        caption
                    )
                }
            }
        }
    })

    // The death notice arrives on a binder thread, so it is posted to the main looper before any
    // state is touched.
    private val death = IBinder.DeathRecipient { main.post { died() } }
    private val connection = object : ServiceConnection {
        @Suppress("DEPRECATION")
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A connection that arrives after unbind or kill has cleared bound is ignored.
            if (!bound) return
            if (binder == null) {
                died()
                return
            }
            try {
                // Get notified when the service process dies.
                binder.linkToDeath(death, 0)
            } catch (_: Throwable) {
                died()
                return
            }
            serviceBinder = binder
            val messenger = Messenger(binder)
            try {
                // Message code 1 carries inbox as replyTo so the service can answer. A failed
                // hello or flush is not treated as death here; the next failing call to send
                // reports it.
                val hello = Message.obtain(null, 1)
                hello.replyTo = inbox
                messenger.send(hello)
            } catch (_: Throwable) {
            }
            // Queued messages go out after the hello and in the order they were sent.
            while (queued.isNotEmpty()) {
                try {
                    messenger.send(queued.removeFirst())
                } catch (_: Throwable) {
                }
            }
            service = messenger
            // A new service process gets the retained surface right away.
            sendRenderTarget()
        }

        override fun onServiceDisconnected(name: ComponentName?) = died()
        override fun onBindingDied(name: ComponentName?) = died()
        override fun onNullBinding(name: ComponentName?) = died()
    }

    // The listener is replaced even when already bound, so later callbacks go to the newest
    // listener.
    override fun connect(listener: CallProcessLink.Listener) = onMain {
        this.listener = listener
        if (bound) return@onMain
        // A process killed before its death notice came no longer speaks for this link, so that
        // notice cannot tear down the new binding.
        serviceBinder?.let { runCatching { it.unlinkToDeath(death, 0) }; serviceBinder = null; pid = null }
        bound = app.bindService(
            Intent(app, CallService::class.java),
            connection,
            Context.BIND_AUTO_CREATE
        )
        // A refused bind is reported through died like any other loss.
        if (!bound) died()
    }

    override fun join(generation: Long, grant: CallGrant, micRevision: Long) = onMain {
        if (generation <= releasedUpTo) return@onMain
        send(CallIpc.join(generation, grant, micRevision, VoiceDenoise.enabled))
    }

    // Unlike join, mic changes are sent for any generation, including released ones.
    override fun setMic(generation: Long, on: Boolean, revision: Long) = onMain {
        send(CallIpc.mic(generation, on, revision))
    }

    override fun renew(generation: Long, grant: CallGrant) = onMain {
        if (generation <= releasedUpTo) return@onMain
        send(CallIpc.renew(generation, grant))
    }

    override fun setCaptionBot(generation: Long, uid: Int) = onMain {
        send(CallIpc.captionBot(generation, uid))
    }

    override fun setCamera(generation: Long, on: Boolean, revision: Long, front: Boolean) =
        onMain {
            // Turning the camera off always goes through; turning it on needs a live generation.
            // With releasedUpTo at 3, camera(3, off) is sent and camera(3, on) is dropped.
            if (!on || generation > releasedUpTo) {
                send(CallIpc.camera(generation, on, revision, front))
            }
        }

    override fun switchCamera(generation: Long) =
        onMain { send(CallIpc.command(7, generation)) }

    override fun cameraControl(generation: Long, kind: Int, a: Float, b: Float) =
        onMain { send(CallIpc.cameraControl(generation, kind, a, b)) }

    override fun budget(generation: Long, maxVideo: Int, big: Int?) =
        onMain { send(CallIpc.budget(generation, maxVideo, big)) }

    override fun screenStart(generation: Long, revision: Long, grant: CallGrant) =
        onMain {
            if (generation <= releasedUpTo) return@onMain
            send(CallIpc.screenStart(generation, revision, grant))
        }

    override fun screenRenew(generation: Long, revision: Long, grant: CallGrant) =
        onMain {
            if (generation <= releasedUpTo) return@onMain
            // Renewal reuses the start message with its trailing flag set to true.
            send(CallIpc.screenStart(generation, revision, grant, true))
        }

    override fun screenStop(generation: Long, revision: Long) =
        onMain { send(CallIpc.screenStop(generation, revision)) }

    override fun micTap(
        generation: Long,
        id: Int,
        sink: ParcelFileDescriptor?,
    ) = onMain {
        // Taps are never queued: without a live service the sink is only closed.
        val target = service
        // A generation of zero or less is treated as no call.
        if (target == null || generation <= 0L) {
            sink?.close()
            return@onMain
        }
        var failed = false
        try {
            target.send(CallIpc.micTap(generation, id, sink))
        } catch (_: Throwable) {
            failed = true
        }
        if (failed) {
            sink?.close()
            died()
            return@onMain
        }
        // The local sink is closed on every path, whether it was sent, failed or skipped, so the
        // caller must not use it afterward.
        sink?.close()
    }

    override fun renderTarget(generation: Long, target: CallRenderTarget) = onMain {
        if (generation <= releasedUpTo) return@onMain
        // A target without a surface is sent at once and never retained; if its id matches the
        // retained target, that target is cleared so it is not replayed.
        if (target.surface == null) {
            val retained = renderTarget
            if (retained?.second?.id == target.id) renderTarget = null
            sendRenderTarget(generation, target)
            return@onMain
        }
        val retained = renderTarget
        // Within one generation, a lower id is stale. If (2, id 5) is retained, (2, id 3) is
        // ignored and (3, id 1) replaces it.
        if (retained != null &&
            retained.first == generation &&
            retained.second.id > target.id
        ) return@onMain
        renderTarget = generation to target
        sendRenderTarget()
    }

    private fun sendRenderTarget(
        generation: Long,
        target: CallRenderTarget,
    ) {
        // Render targets are never queued. Without a service they are dropped here, and only the
        // retained one is replayed on connect.
        if (service == null || generation <= releasedUpTo) return
        val message = CallIpc.renderTarget(generation, target)
        message.replyTo = inbox
        send(message)
    }

    private fun sendRenderTarget() {
        val (generation, target) = renderTarget ?: return
        sendRenderTarget(generation, target)
    }

    override fun roster(roster: CallRoster) = onMain {
        if (roster.generation <= releasedUpTo) return@onMain
        send(CallIpc.roster(roster))
        // While app video is shown, replay the retained render target of this generation.
        if (roster.appVideoVisible && !roster.camerasCollapsed) {
            val retained = renderTarget
            if (retained?.first == roster.generation) sendRenderTarget()
        }
    }

    override fun release(generation: Long) = onMain {
        val retained = renderTarget
        // The release command is sent even when the generation is not newer than releasedUpTo;
        // only the watermark and retained target depend on it.
        if (retained != null && retained.first <= generation) renderTarget = null
        if (generation > releasedUpTo) releasedUpTo = generation
        send(CallIpc.command(4, generation))
    }

    override fun kill() = onMain {
        // Drop the binding first, then kill the known PID of the calls process.
        val captured = pid?.takeIf { it != Process.myPid() }
        dropBinding()
        if (captured != null) {
            killPid(captured)
            // The death link stays, so its notice still reports onDied; nothing more goes to the
            // killed process.
            service = null
            queued.clear()
            return@onMain
        }
        // No PID reported yet: look the process up in the running process list.
        val discovered = runCatching { findCallsPid() }.getOrNull()
            ?.takeIf { it != Process.myPid() }
        if (discovered != null) {
            runCatching { killPid(discovered) }
        }
        // unbind unlinks the death notice, so this path reports no onDied.
        unbind()
    }

    // Tears down without notifying the listener.
    override fun disconnect() = onMain { unbind() }

    internal fun onPid(value: Int) {
        pid = value
    }

    private fun send(message: Message) {
        val target = service
        if (target == null) {
            // When not bound, the message is dropped instead of queued.
            if (bound) queued.addLast(message)
            return
        }
        try {
            target.send(message)
        } catch (_: Throwable) {
            // A failed send means the service process is gone.
            died()
        }
    }

    private fun died() {
        // After unbind all three are cleared, so a second died call reports nothing; this keeps
        // onDied to one report per binding.
        val hadBinding = bound || service != null || serviceBinder != null
        unbind()
        if (hadBinding) listener?.onDied()
    }

    /**
     * Releases only the Android binding; [service] and the binder link are kept.
     */
    private fun dropBinding() {
        // Safe to call repeatedly; unbindService runs only for an active bind.
        if (!bound) return
        bound = false
        runCatching { app.unbindService(connection) }
    }

    private fun unbind() {
        renderTarget = null
        // The death link is removed before the binder is forgotten, so a later death notice from
        // the old process reports nothing.
        serviceBinder?.let { runCatching { it.unlinkToDeath(death, 0) } }
        serviceBinder = null
        service = null
        pid = null
        queued.clear()
        dropBinding()
    }

    /** Binder calls may arrive on a worker; all state changes are Looper-owned. */
    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once; from other threads it is posted and runs
        // later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else main.post { block() }
    }

    companion object {
        fun callsPid(context: Context): Int? {
            // Returns null when the service is unavailable, the list is null or no process is
            // named after the package with the :calls suffix.
            val manager = context.getSystemService(ActivityManager::class.java) ?: return null
            return manager.runningAppProcesses
                ?.firstOrNull { it.processName == context.packageName + ":calls" }
                ?.pid
        }
    }
}
