/*
 * Holds a capture's settled facts with its digests and frame and access-unit totals.
 */
package video.pose.core.media

class AudioEvidenceManifest(
    val captureId: AudioCaptureId,
    val profileDigest: String,
    val inventoryDigest: String,
    val inputFrames: Long,
    val outputAuCount: Long,
    val facts: List<AudioSourceFact>,
)
