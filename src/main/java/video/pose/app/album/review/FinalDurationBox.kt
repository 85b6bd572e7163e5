/*
 * Private record pairing a box type with a payload value and end offset.
 */
package video.pose.app.album.review

private data class FinalDurationBox(val type: Int, val payload: Long, val end: Long)
