/*
 * Merges each card of a pulled page into local rows, hides removed cards within the seq cap, then
 * stores the cursor for the next pull.
 */
package video.pose.app.album.threads

/** 卡片页：upsert；removed 中 activitySeq 不高于 [through]（为 0 时不设上限）的卡片 hide，更高的不碰。 */
internal suspend fun RoomVideoComments.pullCardsPage(
    page: CardsPage, ns: String, stream: String, cur: VideoThreadCursorRow,
) {
    for (payload in page.cards) {
        // 无 id 的卡片不查旧行，直接交给合并
        val existing = payload.id?.let { dao.card(ns, it) }
        ThreadMerge.card(ns, payload, existing)?.let { dao.putCard(it) }
    }
    val cap = if (page.through > 0) page.through else Long.MAX_VALUE
    for (rid in page.removed) {
        val cur = dao.card(ns, rid)
        // A removed id with no local row counts as seq 0, so it is still hidden.
        if ((cur?.activitySeq ?: 0L) <= cap) dao.hideCard(ns, rid)
    }
    dao.putCursor(if (page.more) VideoThreadCursorRow(ns, stream, page.next, page.through, cur.snapshot)
        else VideoThreadCursorRow(ns, stream, page.next, 0, false))
}
