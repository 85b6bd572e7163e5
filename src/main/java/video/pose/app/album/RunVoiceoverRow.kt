/*
 * Describes one stored voiceover row for a run, holding its identity keys, audio metadata, sync
 * bookkeeping and face-confirmation fields. Every property is a val, so any update produces a new
 * instance through copy.
 */
package video.pose.app.album

/**
 * Equality and hashing cover every property, timestamps and counters included, and the trailing
 * properties have defaults so construction may omit them.
 */
data class RunVoiceoverRow(
    val owner: String,
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val id: String,
    val creator: String,
    val cameraId: String,
    val state: String,
    val interrupted: String?,
    val truncatedMs: Long?,
    val durationMs: Long,
    val audioBytes: Long,
    val audioSha256: String,
    val audioStem: String,
    val timeline: String?,
    val deleted: Boolean,
    val seq: Long,
    val dirty: Boolean,
    val sentAtMs: Long?,
    val retryAtMs: Long,
    val failed: Boolean,
    val partsDone: Int,
    val createdAtMs: Long,
    val playedAtMs: Long = 0L,
    val faceJson: String? = null,
    // account and binding version the face confirmation belongs to; -1 means none
    val principalAccount: String? = null,
    val principalVersion: Long = -1L,
    val facePartsDone: Int = 0,
    val faceFetchedAtMs: Long = 0L,
    val faceOmitted: Boolean = false,
    val caption: String = "",
    val captionRevision: Long = 0L,
    val presentationKind: String? = null,
)
