/*
 * Applies a pulled page of read events and advances the cursor; a delta reset instead restarts the
 * cursor at 0 in snapshot mode.
 */
package video.pose.app.album.threads

/** 已读水位页：resetInDelta 时把游标重置回 snapshot 重新拉取；否则应用事件并更新游标。 */
internal suspend fun RoomVideoComments.pullReadStatePage(
    resetInDelta: Boolean, ns: String, stream: String, page: ReadStatePage,
    scope: ThreadScope, cur: VideoThreadCursorRow,
) {
    if (resetInDelta) {
        dao.putCursor(VideoThreadCursorRow(ns, stream, 0, 0, true))
        return
    }
    for (e in page.events) applyReadEvent(ns, scope, e)
    // On the last page, through resets to 0 and snapshot clears.
    dao.putCursor(if (page.more) VideoThreadCursorRow(ns, stream, page.next, page.through, cur.snapshot)
        else VideoThreadCursorRow(ns, stream, page.next, 0, false))
}
