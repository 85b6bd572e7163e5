/*
 * Runs the chat sync's history prefetch for the given groups against the supplied remote, gated by
 * a HistoryAllowed check built from the graph, mount, principal, token and session.
 */
package video.pose.app

import video.pose.app.chat.ChatGraph
import video.pose.app.chat.HttpChat
import video.pose.app.media.originals.OriginalsMount

class PrefetchHistoryTask(
    private val chat: ChatGraph,
    private val groups: List<String>,
    private val historyRemote: HttpChat,
    private val graph: AppGraph,
    private val mount: OriginalsMount,
    private val principal: String,
    private val token: Any,
    private val session: Long,
) {
    suspend fun run() {
        chat.sync.prefetchHistory(groups, HistoryAllowed(graph, mount, principal, token, session), historyRemote)
    }
}
