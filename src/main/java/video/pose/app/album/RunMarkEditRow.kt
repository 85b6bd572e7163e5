/*
 * Holds one queued text edit, with exactly the fields RunMarkEditOpInsertAdapter binds; unless
 * given, status starts as PENDING, error as null and append as false.
 */
package video.pose.app.album

data class RunMarkEditRow(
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
)
