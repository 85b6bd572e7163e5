package video.pose.app.chat

import video.pose.app.chat.state.AccountChannelScope
import video.pose.app.chat.state.AccountSnapshotBoundary

/**
 * Marks the channel seen up to `through`. Without an account state, the channel is marked seen in
 * the store and every unheard message of this device up to `through` is marked heard. Otherwise the
 * attached account state marks everything. A refresh is scheduled in every case.
 */
suspend fun markAllSeen(
    model: ChatGraph.TalkViewModel,
    graph: ChatGraph,
    group: String,
    generation: Long,
    through: Long,
    attempt: AccountChannelScope?,
    boundary: AccountSnapshotBoundary?,
) {
    // Store or account-state failures are reported here and not rethrown, so the refresh below
    // still runs.
    runCatching {
        val accountState = graph.accountState
        if (accountState == null) {
            graph.store.markChannelSeen(group, generation, through)
            // Only messages that arrived at or before `through` are marked heard; later arrivals
            // stay unheard.
            graph.store.messages()
                .filter { ChatOrder.unheard(it, graph.deviceId) && it.arrivalSeq <= through }
                .forEach { graph.store.markHeard(it.id) }
            graph.sync.poke()
        } else if (attempt == null || !accountState.markAll(attempt, through, boundary)) {
            // Reached when no channel scope is attached or markAll returns false; nothing is
            // pushed then.
            graph.report("event=chat mark all seen skipped attached=${attempt != null} boundary=${boundary != null}")
        } else {
            graph.sync.pushStateNow()
        }
    }.onFailure { graph.report("event=chat mark all seen failed ${graph.describe(it)}") }
    // Runs after the runCatching block, so a refresh follows success, skip and failure alike.
    model.scheduleRefresh()
}
