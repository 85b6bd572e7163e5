/*
 * Serializable audit of a packaged recording: digests plus per-track sample and end-time fields as
 * strings; audioEndUs may be null.
 */
package video.pose.app.album.recording

import kotlinx.serialization.Serializable

@Serializable
data class RecordingPackagedAudit(
    val inventoryDigest: String,
    val videoSamples: String,
    val audioSamples: String,
    val videoEndUs: String,
    val audioEndUs: String?,
    val sampleDigest: String,
)
