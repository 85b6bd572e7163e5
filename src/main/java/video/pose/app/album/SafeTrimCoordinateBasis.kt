package video.pose.app.album

import video.pose.app.album.imports.SafeVideoPresentationTimeline

/**
 * Coordinate identity carried by a trim.
 *
 * - [Unspecified] names no coordinate basis.
 * - [CameraElapsedWindow] is a camera elapsed-time window tied to a source and boot.
 * - [DeclaredEditedSampleBoundaries] names boundaries on a presentation timeline
 *   of a source video track.
 */
sealed interface SafeTrimCoordinateBasis {
    data object Unspecified : SafeTrimCoordinateBasis
    /**
     * No order between effectiveFromUs and effectiveToUs is checked here.
     */
    data class CameraElapsedWindow(
        val sourceDigest: String,
        val bootId: String,
        val effectiveFromUs: Long,
        val effectiveToUs: Long,
        val originEvidenceDigest: String,
        val timingEvidenceDigest: String,
    ) : SafeTrimCoordinateBasis
    /**
     * Both ends are Boundary values on one presentation timeline, and nothing here checks that
     * from precedes to.
     */
    data class DeclaredEditedSampleBoundaries(
        val sourceSha256: String,
        val videoTrackId: Long,
        val tableDigest: String,
        val rule: String,
        val from: SafeVideoPresentationTimeline.Boundary,
        val to: SafeVideoPresentationTimeline.Boundary,
    ) : SafeTrimCoordinateBasis
}
