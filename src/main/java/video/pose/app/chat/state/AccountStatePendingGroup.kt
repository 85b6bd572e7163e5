/*
 * Pairs a group id with a generation number as a data class compared by value.
 */
package video.pose.app.chat.state

data class AccountStatePendingGroup(val groupId: String, val generation: Long)
