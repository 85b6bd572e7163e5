/*
 * Immutable row of owner, session and run identifiers, two ordering numbers, a negWall value, and
 * undated and settled flags.
 */
package video.pose.app.album

data class AlbumPlanIndexRow(
    val owner: String,
    val sessionId: String,
    val runId: String,
    val localOrder: Long,
    val ordinal: Long,
    val undated: Boolean,
    val negWall: Long,
    val settled: Boolean,
)
