/*
 * Marks each id seen at the given time, then returns the advanced seen cursor.
 */
package video.pose.app.chat

internal suspend fun ChatStore.markSeen(
    ids: List<String>,
    at: Long,
): Long {
    ids.forEach { dao.markSeen(owner, it, at) }
    return advanceSeenCursor()
}
