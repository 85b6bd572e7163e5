/*
 * Immutable row whose kind stays a raw string; channel and name are nullable.
 */
package video.pose.app.interval

data class PendingJoinRow(
    val owner: String,
    val kind: String,
    val value: String,
    val channel: String?,
    val name: String?,
    val createdAt: Long,
)
