/*
 * Suspending operator that returns its Boolean argument unchanged.
 */
package video.pose.app.rider

internal class RiderReplayOpenPassThrough {
    suspend operator fun invoke(value: Boolean): Boolean = value
}
