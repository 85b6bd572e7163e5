/*
 * Holds one serializable record: text tied to several identifiers, a binding version, an expected
 * revision and a local order, with status and error fields.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input, so status then reads PENDING.
 */
@Serializable
data class ReviewMarkEditContent(
    val owner: String,
    val operationId: String,
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val markId: String,
    val accountId: String,
    val bindingVersion: Long,
    val expectedRevision: Long,
    val text: String,
    val localOrder: Long,
    val status: String = "PENDING",
    val error: String? = null,
    val append: Boolean = false,
    val namespace: String = "",
    val entryId: String = "",
    val logicalId: String = "",
)
