package video.pose.app.album.threads

/**
 * Loads the "latest activity" timeline row for each card via its
 * `(kind,id)` lookup; cards without a latest kind or id map to null.
 */
internal suspend fun RoomVideoComments.latestRowsOf(
    cards: List<VideoThreadCardRow>,
    ns: String,
): Map<String, VideoThreadItemRow?> = cards.associate { c ->
    val k = c.latestKind
    val id = c.latestId
    // Both latest fields must be set to query; keys are thread ids, so a duplicate thread id keeps
    // only the last card's row.
    c.threadId to (if (k != null && id != null) dao.item(ns, c.threadId, k, id) else null)
}
