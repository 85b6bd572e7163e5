/*
 * Holds an owner, account id, account epoch and sequence number; as a data class, two cursors are
 * equal only when all four match.
 */
package video.pose.app.album

data class SavedComparisonCursorRow(
    val owner: String,
    val accountId: String,
    val accountEpoch: Long,
    val seq: Long,
)
