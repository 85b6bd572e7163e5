/*
 * Suspending operator that ignores its Unit argument and always returns true.
 */
package video.pose.app.rider

internal class RiderReplayFollowAccepted {
    suspend operator fun invoke(unit: Unit): Boolean = true
}
