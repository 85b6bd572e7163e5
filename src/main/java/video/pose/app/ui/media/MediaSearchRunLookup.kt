/*
 * Looks for the run whose sessionId and runId both match the search item by reading the paged run
 * list, up to three pages per call to next(). The cursor, ended flag and set of visited cursors
 * stay between calls, so each call picks up where the last one stopped. Once ended is set, every
 * later call returns Missing. Callers keep calling next() while it returns More.
 */
package video.pose.app.ui.media

import video.pose.core.album.AlbumRunListPort
import video.pose.core.album.RunListAnswer

/**
 * 検索結果の Run をページ単位の一覧から探す。
 * 1 回の呼び出しで最大 [PAGES_PER_ACTION] ページまで読み、見つからなければ More を返して次回は続きから探す。
 */
internal class MediaSearchRunLookup(
    private val item: MediaSearchItem,
    private val list: AlbumRunListPort,
) {
    private var cursor: String? = null
    private var ended = false
    private val visited = HashSet<String>()

    suspend fun next(): MediaRunLookup {
        if (ended || item.sessionId == null || item.runId == null) return MediaRunLookup.Missing
        repeat(PAGES_PER_ACTION) {
            val answer = list.page(cursor)
            // A non-Page answer returns Failed without setting ended, so the next call retries the
            // same cursor.
            val page = answer as? RunListAnswer.Page ?: return MediaRunLookup.Failed
            page.page.items.firstOrNull {
                it.sessionId == item.sessionId && it.runId == item.runId
            }?.let {
                ended = true
                return MediaRunLookup.Found(it)
            }
            val next = page.page.next
            // A next cursor already seen ends the search, so a list whose cursors loop cannot make
            // calls go on forever.
            if (next == null || !visited.add(next)) {
                ended = true
                return MediaRunLookup.Missing
            }
            cursor = next
            // After the third page, with the next cursor saved, the call returns More.
            if (it == PAGES_PER_ACTION - 1) return MediaRunLookup.More
        }
        return MediaRunLookup.Missing
    }

    companion object {
        internal const val PAGES_PER_ACTION: Int = 3
    }
}
