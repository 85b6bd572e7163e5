package video.pose.app.ui

import kotlinx.coroutines.coroutineScope

/**
 * Runs [work] and always clears the releasing set and the choosing flag when it ends,
 * whether it completes, returns early or throws (cancellation included).
 */
private suspend fun RecordModeHost.sequence(work: suspend () -> Unit) {
    coroutineScope {
        try {
            work()
        } finally {
            // Runs on cancellation as well, so no stale releasing set or choosing flag remains.
            setReleasing(emptySet())
            setChoosing(false)
        }
    }
}
