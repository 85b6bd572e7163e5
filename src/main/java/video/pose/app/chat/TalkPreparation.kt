package video.pose.app.chat

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

// One daemon worker with a bounded queue; submit reports false when
// the job is rejected, and a job's own failure is swallowed.
class TalkPreparation(
    maxQueued: Int = MAX_QUEUED,
) {
    /**
     * One worker runs jobs one at a time in submit order. While it is busy and maxQueued jobs
     * wait, execute rejects, so submit returns false. maxQueued must be positive.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(maxQueued),
        ThreadFactory { runnable ->
            Thread(runnable, "pose-talk-prep").apply { isDaemon = true }
        },
    )

    fun submit(
        job: () -> Unit,
    ): Boolean {
        return try {
            executor.execute { runCatching(job) }
            true
        } catch (e: RejectedExecutionException) {
            false
        }
    }

    fun close() {
        // Drops queued jobs and interrupts the running one; later submits are rejected and return
        // false.
        executor.shutdownNow()
    }

    companion object {
        const val MAX_QUEUED = 4
    }
}
