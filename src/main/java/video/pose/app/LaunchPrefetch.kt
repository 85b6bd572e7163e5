package video.pose.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs a list of best-effort prefetch steps, bounded by [DEADLINE_MS].
 *
 *  - one [lane] mutex taken with tryLock, so a run that finds another in progress is skipped;
 *  - a [lastSession] guard that skips a run for the session that already ran;
 *  - a cooldown of [COOLDOWN_MS] after a run in which every step ran, during which
 *    no further run starts.
 *
 * Step failures are ignored; cancellation is rethrown.
 */
internal class LaunchPrefetch(private val now: () -> Long) {

    private val lane = Mutex()

    private var lastSession: Long = Long.MIN_VALUE

    private var completedAt: Long? = null

    suspend fun run(
        session: Long,
        allowed: () -> Boolean,
        steps: List<suspend () -> Unit>,
    ) {
        // tryLock never suspends, so an overlapping call returns at once instead of waiting.
        if (!lane.tryLock()) return
        try {
            if (session == lastSession || !allowed()) return
            // A complete run within the cooldown suppresses further runs.
            if (completedAt?.let { now() - it < COOLDOWN_MS } == true) {
                return
            }
            // Set before the steps run, so a session that times out or is stopped by allowed is
            // not retried.
            lastSession = session
            // After 90 s the timeout cancels the current step, the catch rethrows it, and the
            // result is null.
            val finished = withTimeoutOrNull(DEADLINE_MS) read@{
                for (step in steps) {
                    if (!allowed()) return@read false
                    try {
                        step()
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (ignored: Exception) {
                    }
                }
                true
            }
            // The cooldown starts only after every step ran and the run is still allowed.
            if (finished == true && allowed()) {
                completedAt = now()
            }
        } finally {
            // Released in finally, so cancellation or a throw from allowed never leaves the lane
            // locked.
            lane.unlock()
        }
    }

    companion object {
        const val DEADLINE_MS = 90_000L
        const val COOLDOWN_MS = 600_000L

        const val CHANNELS = 16
        const val RUNS = 24
        const val RUN_POSTERS = 96
        const val POSTERS = 24
        const val MANIFESTS = 4
    }
}
