/*
 * Carries one video thread item as an immutable value, grouping identifiers, ordering counters, a
 * deletion flag and optional reply, author and time-range fields.
 */
package video.pose.app.album.threads

/**
 * Nullable parameters without defaults, such as publicationSeq and recordingType, must still be
 * passed; mentionsJson defaults to an empty JSON array text.
 */
data class VideoThreadItemRow(
    val ns: String,
    val threadId: String,
    val kind: String,
    val sourceId: String,
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val ordinal: Long,
    val publicationSeq: Long?,
    val origin: String,
    val deleted: Boolean,
    val revision: Long,
    val sourceSeq: Long,
    val section: String,
    val authorAccount: String?,
    val replyKind: String?,
    val replyId: String?,
    val mentionsJson: String = "[]",
    val recordingType: String?,
    val anchorScope: String = "moment",
    val cameraId: String = "",
    val streamId: String = "",
    val sourcePtsUs: Long = 0L,
    val endCameraId: String? = null,
    val endStreamId: String? = null,
    val endPtsUs: Long? = null,
    val authorDevice: String? = null,
    val authorName: String? = null,
    val createdAtMs: Long? = null,
    val durationMs: Long? = null,
)
