/*
 * Holds one owner's camera roster group as an immutable value with generated equality and copy.
 */
package video.pose.app.control

data class CameraRosterGroupRow(
    val owner: String,
    val groupId: String,
    val generation: Long,
    val rosterAt: Long,
    val refreshedAtMs: Long,
    val authorityEpoch: Long,
    val active: Boolean,
    val uncertainMark: Long = 0,
)
