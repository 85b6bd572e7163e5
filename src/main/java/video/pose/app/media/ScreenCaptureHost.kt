/*
 * Streams the device screen from a MediaProjection into an encoder's input Surface through a
 * ScreenSurfaceRelay, and changes all mutable state inside posts to the single handler. An attach
 * makes a relay. The relay hands back its own input Surface, and the host then creates one
 * VirtualDisplay into it or retargets the existing one. Each attach or retry bumps a generation
 * counter, so ready and error reports from an earlier attempt are dropped. detachForRetry keeps
 * the projection grant for a later attach. detachEncoderSurface releases the display and stops the
 * projection for good.
 */
package video.pose.app.media

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.SystemClock
import android.view.Surface

/**
 * Projects the device display into an encoder Surface. The MediaProjection
 * VirtualDisplay renders into a [ScreenSurfaceRelay], which forwards frames to the
 * encoder input Surface.
 */
internal class ScreenCaptureHost(
    private val projection: MediaProjection,
    private val densityDpi: Int,
    private val handler: Handler,
    private val movingFps: () -> Int = { 30 },
    private val ended: () -> Unit,
) : EncoderSurfaceHost {
    override val timestampSource: Int = 0
    override val monotonicTimestamps: Boolean = true
    override val upright: Boolean = true

    private var attached = false
    // Bumped by every attach and detachForRetry; closures capture its value to tell whether they
    // still belong to the live attempt.
    private var generation = 0L
    // Written on the caller's thread in detachEncoderSurface and read on the handler thread, hence
    // volatile.
    @Volatile private var detached = false
    private var relay: ScreenSurfaceRelay? = null
    private var display: VirtualDisplay? = null
    // Makes the display and projection teardown run at most once, even if detachEncoderSurface is
    // called repeatedly.
    private var released = false

    private val callback: MediaProjection.Callback = object : MediaProjection.Callback() {
        /** Only a stop that happens outside of our own detach is reported. */
        override fun onStop() {
            if (!detached) ended()
        }
    }

    init {
        // Registering with the handler delivers onStop on the same thread that owns the rest of
        // the state.
        projection.registerCallback(callback, handler)
    }

    override fun attachEncoderSurface(
        surface: Surface,
        width: Int,
        height: Int,
        listener: EncoderSurfaceListener,
        ) {
        /** All VirtualDisplay, relay and generation state is only touched on the handler thread. */
        handler.post {
            try {
                // A second attach, or one after the final detach, throws IllegalStateException;
                // the catch below turns it into the error
                // "screen_projection:IllegalStateException".
                check(!detached && !attached) { "projection grant already consumed" }
                attached = true
                generation += 1L
                val attempt = generation
                // Example: attach sets the generation to 1 and captures 1; detachForRetry raises
                // it to 2; a late relay callback from that attach sees 2 ≠ 1 and does nothing.
                fun current(): Boolean = !detached && generation == attempt
                val persistentDisplay: (Surface) -> Unit = { input ->
                    handler.post {
                        if (current()) {
                            try {
                                val active = display
                                // The VirtualDisplay is created once and survives retries; later
                                // relay surfaces reuse it through resize and setSurface.
                                if (active == null) {
                                    display = projection.createVirtualDisplay(
                                        "pose-screen",
                                        width,
                                        height,
                                        densityDpi,
                                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                        input,
                                        null,
                                        handler,
                                    )
                                } else {
                                    active.resize(width, height, densityDpi)
                                    active.setSurface(input)
                                }
                                // Sent after every successful create or retarget, so one attach
                                // can report ready more than once if the relay supplies new
                                // surfaces.
                                listener.onEncoderSurfaceReady(width, height, 0)
                            } catch (failure: Exception) {
                                listener.onEncoderSurfaceError("screen_projection:${failure.javaClass.simpleName}")
                            }
                        }
                    }
                }
                val relayFailure: (String) -> Unit = { code ->
                    /** Errors from a stale attach generation are dropped. */
                    handler.post {
                        if (current()) listener.onEncoderSurfaceError(code)
                    }
                }
                // Setup and runtime failures share the same generation-filtered path to the
                // listener.
                val setupFailure: (String) -> Unit = relayFailure
                relay = ScreenSurfaceRelay(surface, width, height, persistentDisplay, relayFailure, setupFailure, movingFps)
            } catch (failure: Exception) {
                listener.onEncoderSurfaceError("screen_projection:${failure.javaClass.simpleName}")
            }
        }
    }

    /** Detaches the current relay for a retry while keeping the projection grant live. */
    internal fun detachForRetry(urgent: Boolean, onDetached: (DetachOutcome) -> Unit) {
        val started = SystemClock.elapsedRealtime()
        handler.post {
            generation += 1L
            // The display stays alive but stops rendering into the relay before that relay is
            // closed.
            display?.setSurface(null)
            val old = relay
            relay = null
            fun notifyDetached() {
                handler.post {
                    // Cleared only after the relay finishes closing, so an attach that runs
                    // earlier still fails the check.
                    attached = false
                    onDetached(DetachOutcome(null, SystemClock.elapsedRealtime() - started))
                }
            }
            if (old != null) old.close(urgent, ::notifyDetached) else notifyDetached()
        }
    }

    override fun detachEncoderSurface(urgent: Boolean, onDetached: (DetachOutcome) -> Unit) {
        // Set before posting, so an onStop caused by the stop below is not reported as ended, and
        // pending relay callbacks fail current().
        detached = true
        val started = SystemClock.elapsedRealtime()
        val work = Runnable {
            detached = true
            /**
             * Release the VirtualDisplay and the projection before the relay closes
             * its own outputs, then report.
             */
            if (!released) {
                released = true
                // Each teardown step is wrapped so a throwing call cannot skip the rest or the
                // final report.
                runCatching { display?.release() }
                display = null
                runCatching { projection.unregisterCallback(callback) }
                runCatching { projection.stop() }
            }
            fun notifyDetached() {
                handler.post {
                    onDetached(DetachOutcome(null, SystemClock.elapsedRealtime() - started))
                }
            }
            val old = relay
            if (old != null) old.close(urgent, ::notifyDetached) else notifyDetached()
        }
        // An urgent detach jumps ahead of queued attach and retarget posts.
        if (urgent) handler.postAtFrontOfQueue(work) else handler.post(work)
    }

    override fun retireSurface(surface: Surface) {
        handler.post {
            fun release() = handler.post { surface.release() }
            val old = relay
            // The surface is released only after the relay has closed; close runs with its default
            // urgency.
            if (old != null) old.close(done = ::release) else release()
        }
    }

}
