/*
 * Serializable value record holding one voice entry's identifiers, generation and duration, plus
 * audio format fields that default to Opus at 48 kHz mono.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * mediaRef is nullable but has no default, so callers must always pass it, and decoding under
 * default settings expects it to be present.
 */
@Serializable
data class PendingVoiceContent(
    val namespace: String,
    val entryId: String,
    val logicalId: String,
    val groupId: String,
    val generation: Long,
    val durationMs: Long,
    val codec: String = "opus",
    val framing: String = "be16",
    val preSkip: Int? = null,
    val sampleRateHz: Int = 48_000,
    val channels: Int = 1,
    val aus: Int? = null,
    val journalPrefix: String? = null,
    val mediaRef: String?,
    val availability: String = "included",
    val createdAtMs: Long? = null,
)
