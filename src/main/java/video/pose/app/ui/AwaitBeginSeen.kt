package video.pose.app.ui

import kotlinx.coroutines.flow.first
import video.pose.app.rider.RiderControl

/**
 * Suspends until the rider's view satisfies the begin predicate for [presses] and [only],
 * and returns that view.
 */
internal suspend fun awaitBeginSeen(rider: RiderControl, presses: Long, only: Set<String>): RiderControl.View =
    rider.view.first { awaitBeginSeenFilter(it, presses, only) }
