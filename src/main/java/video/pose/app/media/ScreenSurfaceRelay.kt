/*
 * Runs a renderer and frame pump on their own handler thread. The renderer reads an input surface
 * and draws into the output surface. Setup is posted to that thread, and the input surface is
 * handed to ready only if no close has begun. Drawing failures report an error once and force an
 * urgent close. Each close request queues its completion, and the first one posts a teardown task
 * that stops the thread.
 */
package video.pose.app.media

import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

/** Owns the renderer and frame pump on a dedicated thread between an input surface and the output surface. */
class ScreenSurfaceRelay(
    output: Surface, width: Int, height: Int, ready: (Surface) -> Unit,
    private val error: (String) -> Unit,
    private val drainError: (String) -> Unit,
    private val movingFps: () -> Int = { 30 },
) {
    private val thread = HandlerThread("pose-screen-frames").also(HandlerThread::start)
    private val handler = Handler(thread.looper)
    private val closing = AtomicBoolean(false)
    private val failed = AtomicBoolean(false)
    private val discardTail = AtomicBoolean(false)
    private val lock = Any(); private val completions = mutableListOf<() -> Unit>()
    private var renderer: ScreenSurfaceRenderer? = null
    private var pump: ScreenFramePump? = null
    private var stopped = false

    init {
        // The renderer and pump are created and used only on the handler thread, so a close
        // requested before setup runs skips creation entirely.
        handler.post {
            try {
                if (closing.get()) return@post
                renderer = ScreenSurfaceRenderer(output, width, height).also { created ->
                    renderer = created
                    val framePump = ScreenFramePump(System::nanoTime,
                        { task, delay -> handler.postDelayed(task, delay) }, handler::removeCallbacks,
                        movingFps = movingFps) { changed ->
                        if (!closing.get()) try {
                            created.draw(changed, System.nanoTime())
                        } catch (failure: Exception) { fail(failure) }
                    }
                    pump = framePump
                    // Frame callbacks are delivered on the handler, so the pump is only ever
                    // driven from that thread.
                    created.texture.setOnFrameAvailableListener({ if (!closing.get()) framePump.frameAvailable() }, handler)
                    if (!closing.get()) ready(created.input)
                }
            } catch (failure: Exception) { fail(failure) }
        }
    }

    private fun fail(failure: Exception) {
        // The pump is stopped first so no further scheduled draws run.
        pump?.close()
        // Errors are suppressed during a requested close and are reported at most once.
        if (!closing.get() && failed.compareAndSet(false, true))
            error("screen_frames:${failure.javaClass.simpleName}")
        close(urgent = true) {}
    }

    fun close(urgent: Boolean = true, done: () -> Unit) {
        // Any urgent request wins, even if a graceful close is already queued.
        if (urgent) discardTail.set(true) // set before enqueueing so the close task sees it
        var firstClose = false
        val completedNow = synchronized(lock) {
            // After teardown, done runs immediately. Before it, every callback is kept, but only
            // the first caller schedules teardown.
            if (stopped) true else { completions += done; firstClose = closing.compareAndSet(false, true); false }
        }
        if (completedNow) return done()
        if (!firstClose) return
        // Runs ahead of pending frame draws. A graceful close paints one final unchanged frame if
        // anything was drawn before.
        handler.postAtFrontOfQueue {
            if (discardTail.get()) pump?.close() else pump?.finish {
                try { renderer?.draw(false, System.nanoTime()) } catch (failure: Exception) {
                    drainError("screen_end_frame:${failure.javaClass.simpleName}")
                }
            }
            runCatching { renderer?.close() }; renderer = null
            // Drops any draws the pump still had posted.
            handler.removeCallbacksAndMessages(null)
            // Completions added until this point run here. Later ones see stopped and run at once.
            val waiting = synchronized(lock) { stopped = true; completions.toList().also { completions.clear() } }
            waiting.forEach { runCatching { it() } }; thread.quitSafely()
        }
    }
}
