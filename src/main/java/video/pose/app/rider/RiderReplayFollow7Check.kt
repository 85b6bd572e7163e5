package video.pose.app.rider

/**
 * Always answers true; the Unit argument is never read.
 */
internal class RiderReplayFollow7Check {
    suspend operator fun invoke(unit: Unit): Boolean = true
}
