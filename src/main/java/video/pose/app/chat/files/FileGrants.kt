/*
 * Pairs a list of per-part grants with a set of part indexes that are already done.
 */
package video.pose.app.chat.files

data class FileGrants(val grants: List<FileGrant>, val done: Set<Int>)
