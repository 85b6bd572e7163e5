/*
 * Serializable proof pairing producer version, source digest and encoder counts with a nested
 * RecordingPackagedAudit.
 */
package video.pose.app.album.recording

import kotlinx.serialization.Serializable

@Serializable
data class RecordingProducerProof(
    val producerVersion: String,
    val sourceDigest: String,
    val videoEncoders: Int,
    val audioEncoders: Int,
    val audit: RecordingPackagedAudit,
)
