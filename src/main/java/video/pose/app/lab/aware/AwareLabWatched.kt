package video.pose.app.lab.aware

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Runs [block] with a resource watcher running alongside it. If the watcher has recorded a
 * [LabFailure] when the block fails, that failure is thrown instead of the block's own exception.
 * Cancellation passes through unchanged, and the watcher is always cancelled once the block ends.
 */
internal suspend fun <T> watched(
    engine: AwareLabEngine,
    owned: OwnedSet,
    block: suspend () -> T,
): T = coroutineScope {
    val lost = Ref.ObjectRef<LabFailure?>()
    val watcher = launch { engine.watcher(lost, owned) }
    try {
        block()
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so it must be caught first. Otherwise a
        // recorded failure would replace cancellation.
        throw e
    } catch (e: Exception) {
        throw lost.element ?: e
    } finally {
        // Cancelling the watcher here lets coroutineScope return instead of waiting for it.
        watcher.cancel()
    }
}
