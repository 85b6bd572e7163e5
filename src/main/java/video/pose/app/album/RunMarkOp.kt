/*
 * Defines the four kinds of mark change as a sealed interface, so a `when` over RunMarkOp can
 * cover Create, Edit, Draw and Delete without an else branch, and every kind shares the same four
 * address fields.
 */
package video.pose.app.album

import kotlinx.serialization.json.JsonObject

/**
 * A mutation of the mark set of a run, addressed by rider, session, run and mark [id].
 */
sealed interface RunMarkOp {
    val riderId: String
    val sessionId: String
    val runId: String
    val id: String

    /**
     * Only Create carries no expected revision or operationId; its audio and thread default to
     * null, so callers may omit them.
     */
    data class Create(
        override val riderId: String,
        override val sessionId: String,
        override val runId: String,
        override val id: String,
        val cameraId: String,
        val streamId: String,
        val sourcePtsUs: Long,
        val text: String,
        val drawing: String?,
        val audio: MarkAudio? = null,
        val thread: JsonObject? = null,
    ) : RunMarkOp

    /**
     * Edit and Draw both require an operationId and an expectedRevision; append is false unless
     * the caller sets it.
     */
    data class Edit(
        override val riderId: String,
        override val sessionId: String,
        override val runId: String,
        override val id: String,
        val operationId: String,
        val expectedRevision: Long,
        val text: String,
        val append: Boolean = false,
    ) : RunMarkOp

    data class Draw(
        override val riderId: String,
        override val sessionId: String,
        override val runId: String,
        override val id: String,
        val operationId: String,
        val expectedRevision: Long,
        val drawing: String?,
    ) : RunMarkOp

    /**
     * Delete is the only op whose expectedRevision may be null, and it is null by default.
     */
    data class Delete(
        override val riderId: String,
        override val sessionId: String,
        override val runId: String,
        override val id: String,
        val expectedRevision: Long? = null,
    ) : RunMarkOp
}
