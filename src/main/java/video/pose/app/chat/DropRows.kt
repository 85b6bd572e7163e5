/*
 * Discards each row without moving the seen cursor, reopens older rows per group and generation,
 * then advances the cursor once.
 */
package video.pose.app.chat

internal suspend fun ChatStore.dropRows(
    rows: List<ChatMessageRow>,
    now: Long,
): Int {
    rows.forEach { discard(it, now, advanceSeen = false) }
    rows.groupBy { it.groupId to it.generation }.forEach { (scope, scoped) ->
        val newest = scoped.mapNotNull { it.serverSeq }.maxOrNull() ?: return@forEach
        dao.reopenOlder(owner, scope.first, scope.second, newest)
    }
    advanceSeenCursor()
    return rows.size
}
