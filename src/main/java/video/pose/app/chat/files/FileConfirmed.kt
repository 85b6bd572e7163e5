/*
 * Pairs a set of missing integer indexes with a state string.
 */
package video.pose.app.chat.files

data class FileConfirmed(val missing: Set<Int>, val state: String)
