package video.pose.app.chat

import android.os.Process

/**
 * Runs a paced step loop on its own thread until the step returns false,
 * fails, or [stop] is called.
 */
class AndroidTalkFrames(
    private val prioritize: () -> Unit = { Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO) }
) : TalkFrames {
    private class Run {
        @Volatile var thread: Thread? = null
        val pacer = TalkPacer()
        @Volatile var running = true
    }

    @Volatile
    private var worker: Run? = null

    override val devicePaced: Boolean get() = true

    override fun start(step: () -> Boolean) {
        // Any earlier loop is stopped first, so one instance drives at most one worker.
        stop()
        val run = Run()
        val thread = Thread({
            // A failed priority change is ignored and the loop runs at default priority.
            runCatching { prioritize() }
            run.pacer.start()
            while (run.running && !Thread.currentThread().isInterrupted) {
                val wait = run.pacer.waitNanos()
                if (wait > 0) {
                    try {
                        // Splits nanoseconds into millis plus the remainder, e.g. 2_500_000 sleeps
                        // 2 ms and 500_000 ns.
                        Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                    } catch (_: InterruptedException) {
                        break
                    }
                }
                // A failing step ends the stream without crashing the worker.
                if (!runCatching { step() }.getOrDefault(false)) break
            }
            run.running = false
        }, "pose-talk-out")
        run.thread = thread
        worker = run
        thread.start()
    }

    override fun stop() {
        val run = worker ?: return
        // Cleared before joining, so a start issued from the step sees no worker to stop.
        worker = null
        run.running = false
        val thread = run.thread ?: return
        // Joining its own thread would stall the worker for the whole timeout.
        if (Thread.currentThread() === thread) return
        try {
            // The wait is bounded, so a step stuck in a blocking write can outlive stop.
            thread.join(STOP_JOIN_MS)
        } catch (_: InterruptedException) {
            // The caller's own interruption must survive shutdown.
            Thread.currentThread().interrupt()
        }
    }

    private companion object {
        const val STOP_JOIN_MS = 1_000L
    }
}
