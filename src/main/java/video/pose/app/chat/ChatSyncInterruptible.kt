package video.pose.app.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

// Runs the block, but gives up on it and yields null once the interrupt
// completes first.
internal class ChatSyncInterruptible(
    private val block: suspend () -> Any?,
    private val interrupt: Deferred<Unit>,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val work = scope.async { block() }
        return select<Any?> {
            work.onAwait { it }
            // If both are already complete, select favours the first clause, so the work result
            // wins. cancel() returns without waiting for the block to stop.
            interrupt.onAwait { work.cancel(); null }
        }
    }
}
