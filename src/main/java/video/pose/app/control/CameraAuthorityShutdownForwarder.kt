/*
 * Performs an orderly executor shutdown that blocks until termination. It escalates to shutdownNow
 * on the first interrupt and restores the thread's interrupt flag afterwards.
 */
package video.pose.app.control

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/** Shuts an executor down and waits until it reaches termination. */
internal object CameraAuthorityShutdownForwarder {
    fun shutdownAndAwait(service: ExecutorService) {
        // The common pool cannot be shut down, so it is left untouched.
        if (service === ForkJoinPool.commonPool()) return
        var interrupted = false
        if (!service.isTerminated) {
            service.shutdown()
            var done = false
            while (!done) {
                try {
                    // Waits in one-day slices until termination is confirmed.
                    done = service.awaitTermination(1L, TimeUnit.DAYS)
                } catch (e: InterruptedException) {
                    if (!interrupted) {
                        service.shutdownNow()
                        interrupted = true
                    }
                }
            }
            if (interrupted) Thread.currentThread().interrupt()
        }
    }
}
