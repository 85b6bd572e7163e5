package video.pose.app.chat

import java.util.concurrent.ArrayBlockingQueue

/**
 * One compact diagnostic line per talk.
 *
 * Each stage keeps its FIRST-reached timestamp: staging uses `putIfAbsent`, so a later probe
 * can never move a stamp.
 */
class TalkTrace(
    private val nowMs: () -> Long,
    private val report: (String) -> Unit,
    private val maxTalks: Int = MAX_TALKS,
    queueCapacity: Int = MAX_LINES,
) {
    /** One finished talk's first-reached stages. */
    private class Emission(
        val side: String,
        val id: String,
        val stages: LinkedHashMap<String, Long>,
    )

    /**
     * Insertion order makes the first key the oldest. Evicting it drops that talk's stages, and
     * its later emit finds nothing.
     */
    private val talks = LinkedHashMap<String, LinkedHashMap<String, Long>>()
    /**
     * Only the last 64 finished keys are remembered. An older one can be staged again but is
     * reported only if emitted again.
     */
    private val emitted = LinkedHashMap<String, Unit>()

    /**
     * Finished lines are reported on a dedicated, lazily started daemon thread, never on the
     * caller's; when the queue is full a new line is dropped.
     */
    private val pendingLines = ArrayBlockingQueue<Emission>(queueCapacity)

    @Volatile
    private var drainerStarted = false

    private val drainer: Thread by lazy {
        Thread({ drainLoop() }, "pose-talk-trace").apply { isDaemon = true }
    }

    /** Records a stage the first time its talk reaches it; later arrivals are ignored. */
    fun stage(
        side: String,
        id: String,
        name: String,
        atMs: Long = nowMs(),
    ) {
        synchronized(this) {
            // For example, side "a" and id "7" give the key "a|7".
            val key = "$side|$id"
            if (key in emitted) return // the line is out; a further stage has no reader
            val stages =
                talks.getOrPut(key) {
                    if (talks.size >= maxTalks) talks.remove(talks.keys.first())
                    LinkedHashMap()
                }
            stages.putIfAbsent(name, atMs)
        }
        ensureDrainer()
    }

    /**
     * Closes the talk at its terminal event and queues its one line. Unknown or
     * already-emitted talks are ignored, so a talk is never reported twice.
     */
    fun emit(
        side: String,
        id: String,
    ) {
        val owed =
            synchronized(this) {
                val key = "$side|$id"
                if (key in emitted) return
                val stages = talks.remove(key) ?: return
                emitted[key] = Unit
                // For example, the 65th entry evicts the oldest, leaving 64.
                while (emitted.size > EMITTED_FENCE) emitted.remove(emitted.keys.first())
                Emission(side, id, stages)
            }
        ensureDrainer()
        // offer returns false on a full queue, and the line is lost.
        pendingLines.offer(owed)
    }

    private fun ensureDrainer() {
        // This volatile read skips the lock once the drainer runs; the locked check starts it at
        // most once.
        if (drainerStarted) return
        synchronized(this) {
            if (!drainerStarted) {
                drainerStarted = true
                drainer.start()
            }
        }
    }

    private fun drainLoop() {
        while (true) {
            // Reports run on this thread, so a slow report never blocks the callers.
            val owed =
                try {
                    pendingLines.take()
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    // An interrupt ends the drainer, and lines still queued are never reported.
                    return
                }
            val line =
                buildString {
                    append("event=chat talk_trace side=").append(owed.side).append(" id=")
                        .append(owed.id)
                    for ((name, atMs) in owed.stages) append(' ').append(name).append('=').append(atMs)
                }
            // A throwing report is swallowed so the loop keeps draining.
            runCatching { report(line) }
        }
    }

    private companion object {
        // Bounds on talks being staged, queued lines, and remembered finished talks.
        const val MAX_TALKS = 16
        const val MAX_LINES = 16
        const val EMITTED_FENCE = 64
    }
}
