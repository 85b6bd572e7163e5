/*
 * Clip report for one camera and run, tagged with plan and coverage revisions.
 */
package video.pose.core.projection

import video.pose.core.interval.RunKey

data class RiderClipEvidence(
    val runKey: RunKey,
    val cameraId: String,
    val planRevision: Long,
    val coverageRevision: Long,
    val availability: ClipAvailability,
) {
    /**
     * Rejects blank camera ids and non-positive revisions with IllegalArgumentException.
     */
    init {
        require(cameraId.isNotBlank() && planRevision > 0L && coverageRevision > 0L)
    }
}
