package video.pose.app

import video.pose.app.rider.RiderControl

// Passes the rider through only while it is not visible.
internal class UnseenFeedbackFilter : suspend (RiderControl?, Boolean) -> RiderControl? {
    /**
     * Yields null whenever visible is true, regardless of the rider.
     */
    override suspend fun invoke(rider: RiderControl?, visible: Boolean): RiderControl? = rider.takeUnless { visible }
}
