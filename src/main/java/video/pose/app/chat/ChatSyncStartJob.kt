/*
 * Starts the loops as children of one coroutineScope, so an exception in any child cancels its
 * siblings and reaches the catch below once, where it is reported.
 */
package video.pose.app.chat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

// Waits for the process-wide gate, then runs every sync loop side by side.
internal class ChatSyncStartJob(
    private val state: ChatSync.Companion.ProcessSync,
    private val sync: ChatSync,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Taking the lock and releasing it at once only waits until the current holder lets go
            // of the gate; the gate is not held while the loops run.
            state.gate.withLock { }
            coroutineScope {
                launch {
                    // A roster failure is reported; the pull loop runs
                    // regardless.
                    runCatching { sync.loadRoster() }
                        .onFailure { e -> sync.report("event=chat roster failed ${sync.describe(e)}") }
                    sync.pullLoop()
                }
                launch { sync.pushLoop() }
                launch { sync.liveLoop() }
                launch { sync.recoveryLoop() }
                launch { sync.blobLoop() }
                launch { sync.withdrawLoop() }
                launch {
                    runCatching {
                        sync.store.sweepOrphans()
                        sync.store.discardUnreferencedBlobs()
                    }.onFailure { e -> sync.report("event=chat orphan sweep failed ${sync.describe(e)}") }
                    // trimLane runs after the sweep whether or not the sweep failed.
                    sync.trimLane()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it still propagates, rather than being reported as a
            // loop failure.
            throw e
        } catch (e: Exception) {
            sync.report("event=chat loops failed ${sync.describe(e)}")
        }
    }
}
