/*
 * Holds one voiceover entry as a kotlinx serializable data record, with identifiers, state and
 * audio format settings, and no behavior of its own.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input and then take those values; mediaRef
 * has no default despite being nullable, so it must be given.
 */
@Serializable
data class PendingReviewVoiceoverContent(
    val namespace: String,
    val entryId: String,
    val logicalId: String,
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val cameraId: String,
    val name: String? = null,
    val state: String = "DRAFT",
    val seed: String,
    val journalPrefix: String,
    val truncatedMs: Long? = null,
    val interrupted: String? = null,
    val codec: String = "aac",
    val sampleRateHz: Int = 48_000,
    val channels: Int = 1,
    val mediaRef: String?,
    val availability: String = "included",
    val createdAtMs: Long? = null,
)
