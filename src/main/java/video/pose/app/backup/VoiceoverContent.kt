/*
 * Holds one voiceover entry's identifiers, duration, timeline and optional media references as an
 * immutable serializable record.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding and then take those defaults, while any field
 * without a default must be present or decoding fails.
 */
@Serializable
data class VoiceoverContent(
    val namespace: String,
    val entryId: String,
    val logicalId: String,
    val clipRef: String? = null,
    val state: String = "READY",
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val cameraId: String,
    val name: String? = null,
    val durationMs: Long,
    val timeline: String,
    val audioSha256: String? = null,
    val mediaRef: String? = null,
    val availability: String = "included",
    val createdAtMs: Long? = null
)
