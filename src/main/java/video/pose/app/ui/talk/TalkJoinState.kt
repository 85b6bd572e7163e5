/*
 * Snapshot of a join attempt: progress flag, error, joined group and seq.
 */
package video.pose.app.ui.talk

data class TalkJoinState(
    val joining: Boolean = false,
    val error: String? = null,
    val joinedGroup: String? = null,
    val seq: Long = 0L,
)
