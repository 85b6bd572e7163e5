package video.pose.app.control

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Follows the active scope: leaving it suspends the link, entering it renews an owed token and keeps the
 * connection up. Only the latest emission is handled.
 */
internal class ActiveScopeRunner(
    private val activeScope: StateFlow<Boolean>,
    private val owner: RtmLink,
    private val eligible: () -> Boolean
) {
    suspend fun run() {
        val handler = ActiveScopeHandler(owner, eligible)
        // A new emission cancels an unfinished handle, such as a renewal still running when the
        // scope is left.
        activeScope.collectLatest { handler.handle(it) }
    }
}
