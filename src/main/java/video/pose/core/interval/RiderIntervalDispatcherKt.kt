@file:JvmName("RiderIntervalDispatcherKt")

package video.pose.core.interval

import java.util.concurrent.CancellationException

/** Runs [effect], ignoring any failure other than cancellation. */
suspend fun guarded(effect: suspend () -> Unit) {
    try {
        effect()
    } catch (cancellation: CancellationException) {
        // Rethrown so cancellation still propagates; Errors are not caught either.
        throw cancellation
    } catch (e: Exception) {
        // Failures are ignored.
    }
}
