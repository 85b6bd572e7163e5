package video.pose.app.rider

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/** Waits a bounded time for the previous job, then retries while still the current generation. */
private suspend fun RiderPreview.resumeAttempt(
    mine: Long,
    camera: String,
    revision: Long,
    previous: Job,
) {
    try {
        // Give up waiting on the previous job after 1.5 seconds.
        withTimeoutOrNull(1_500) { awaitPrevious(previous) }
        // A newer resume may have started during the wait; only the current generation continues.
        if (mine != generation) return
        attempt(mine, camera, revision)
    } catch (cancelled: CancellationException) {
        // Cancellation is an Exception too, so it is rethrown here to keep the catch below from
        // reporting it as a connect failure.
        throw cancelled
    } catch (thrown: Exception) {
        // A stale generation fails silently.
        if (mine == generation) failed(mine, RiderPreview.CANT_CONNECT, fromResume = true)
    }
}
