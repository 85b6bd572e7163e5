package video.pose.core.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast

/**
 * [MediaScheduler] that runs each action on [scope] after the given delay; a negative delay
 * counts as none.
 */
class CoroutineMediaScheduler(private val scope: CoroutineScope) : MediaScheduler {
    override fun schedule(delayMs: Long, action: () -> Unit): MediaCancellable {
        val job = scope.launch {
            delay(delayMs.coerceAtLeast(0))
            action()
        }
        // Cancelling during the delay means the action never runs.
        return MediaCancellable { job.cancel() }
    }
}
