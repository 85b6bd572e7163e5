/*
 * Pairs a string id with a set of peer strings, where duplicate peers collapse.
 */
package video.pose.app.ui.talk

data class TalkMessageStatus(val id: String, val ackedPeers: Set<String>)
