/*
 * Timeline point given by item index and local time; the source time may be null.
 */
package video.pose.app.album

data class TimelinePoint(
    val itemIndex: Int,
    val localUs: Long,
    val sourcePtsUs: Long?,
)
