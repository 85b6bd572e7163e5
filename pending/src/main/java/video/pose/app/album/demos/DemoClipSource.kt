package video.pose.app.album.demos

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Starts following [entry]'s copy and waits up to ten minutes for its result.
 * True iff the copy ends [DemoCopyStatus.OFFLINE]. A copy already OFFLINE or
 * UNAVAILABLE answers at once; a [fence] returning false stops before waiting.
 */
suspend fun followDemoCopy(
    demos: DemoClipSource,
    entry: DemoEntry.Published,
    fence: () -> Boolean,
): Boolean {
    val status = demos.copyStates.value[entry.id]
    if (status == DemoCopyStatus.OFFLINE) return true
    if (status == DemoCopyStatus.UNAVAILABLE) return false
    demos.followCopy(entry)
    // The fence is checked after following starts, so a false fence leaves the copy followed.
    if (!fence()) return false
    // A timeout yields null, which is not OFFLINE, so this returns false.
    return withTimeoutOrNull(600_000L) { demos.awaitFollowed(entry.id) } == DemoCopyStatus.OFFLINE
}
