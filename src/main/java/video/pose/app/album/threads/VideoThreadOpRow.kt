/*
 * Holds one thread operation record: who issued it, an optional reference and thread, its body,
 * status, error, and fields for ordering and timing.
 */
package video.pose.app.album.threads

/**
 * The fields retryAtMs and attempts default to 0, so a row built without them has no retry time
 * and no recorded attempts.
 */
data class VideoThreadOpRow(
    val ns: String,
    val operationId: String,
    val type: String,
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val refKind: String?,
    val refId: String?,
    val threadId: String?,
    val body: String,
    val status: String,
    val error: String?,
    val accountId: String,
    val bindingVersion: Long,
    val scopeGroup: String?,
    val scopeGeneration: Long?,
    val localOrder: Long,
    val createdAtMs: Long,
    val retryAtMs: Long = 0,
    val attempts: Int = 0,
)
