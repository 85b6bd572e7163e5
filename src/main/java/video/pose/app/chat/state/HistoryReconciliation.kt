/*
 * Closed set of history reconciliation states: detached with no scope, refreshing a scope, ready
 * with content and state positions, or failed with a reason.
 */
package video.pose.app.chat.state

sealed interface HistoryReconciliation {
    data object Detached : HistoryReconciliation
    data class Refreshing(val scope: AccountChannelScope) : HistoryReconciliation
    data class Ready(
        val scope: AccountChannelScope,
        val contentThrough: Long,
        val stateThrough: Long
    ) : HistoryReconciliation
    data class Failed(val scope: AccountChannelScope, val reason: String) : HistoryReconciliation
}
