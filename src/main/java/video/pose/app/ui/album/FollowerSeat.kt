/*
 * Pairs an item index with a local time in milliseconds and an optional source timestamp in
 * microseconds.
 */
package video.pose.app.ui.album

data class FollowerSeat(
    val itemIndex: Int,
    val localMs: Long,
    val sourcePtsUs: Long?,
)
