/*
 * Shuts an executor down and blocks until it terminates, leaving the common pool alone.
 */
package video.pose.app.album

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

internal fun ExecutorService.shutdownAndAwait() {
    // shutdown() has no effect on the common pool, so it is skipped.
    if (this === ForkJoinPool.commonPool()) return

    var terminated = isTerminated
    if (!terminated) {
        shutdown()
        var interrupted = false
        while (!terminated) {
            try {
                // Waits in one-day slices; a false result just loops again.
                terminated = awaitTermination(1, TimeUnit.DAYS)
            } catch (e: InterruptedException) {
                if (!interrupted) {
                    // Only the first interrupt forces shutdownNow; later ones keep waiting.
                    shutdownNow()
                    interrupted = true
                }
            }
        }

        // Restores the interrupt swallowed while waiting, so callers still see it.
        if (interrupted) Thread.currentThread().interrupt()
    }
}
