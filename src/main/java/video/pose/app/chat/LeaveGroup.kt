/*
 * Leaves a group under the shared selection mutex.
 */
package video.pose.app.chat

import kotlinx.coroutines.sync.withLock

/** グループを離脱する。選択ゲートを保持したまま実行する。 */
internal suspend fun leaveGroup(graph: ChatGraph, model: ChatGraph.TalkViewModel, group: String) {
    // Other coroutines locking selectionGate suspend until leave returns.
    graph.selectionGate.withLock { model.leave(group) }
}
