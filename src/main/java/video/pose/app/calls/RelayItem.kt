/*
 * Immutable record of one relayed text entry; startAt defaults to zero.
 */
package video.pose.app.calls

data class RelayItem(val uid: Long, val sid: Long, val ts: Long, val culture: String, val text: String, val startAt: Long = 0L)
