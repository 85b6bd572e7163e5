/*
 * Reports newly visible threads by calling markSeen with refs drawn from each list of visible ids.
 */
package video.pose.app.ui.album.player.comments

import kotlinx.coroutines.flow.FlowCollector

/**
 * 已见标记：可见线程 key 去重发送 markSeen；无 ThreadRef 的线程跳过。
 */
internal class MarkSeenCollector(
    private val controller: CommentListController,
    private val byId: Map<String, CommentItem>,
    private val sent: HashSet<ThreadRef>,
) : FlowCollector<List<String>> {
    override suspend fun emit(visible: List<String>) {
        // sent.add returns false for repeats, so each ref is sent once per set. Ids missing from
        // byId drop out, and markSeen runs even with an empty list.
        val refs = visible
            .mapNotNull { id -> byId[id]?.ref }
            .filter { sent.add(it) }
        controller.markSeen(refs)
    }
}
