package video.pose.app.album.imports

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.withLock
import video.pose.app.service.ImportServiceHost

class ImportEngine(
    internal val owner: String,
    internal val wallMs: () -> Long = { System.currentTimeMillis() },
    internal val requestService: suspend () -> Unit,
    private val changed: () -> Unit,
    private val requestDrainWork: suspend () -> Unit,
) : ImportPipeline, ImportServiceHost {

    /** Coalesces wake-ups sent by [kick] to the worker loop. */
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    @Volatile private var loop: Job? = null
    private val stopRequested = Collections.newSetFromMap(
        ConcurrentHashMap<String, Boolean>(),
    )
    /** Backoff entries keyed as `importId/...`. */
    private val backoffs = ConcurrentHashMap<String, Int>()

    override suspend fun retry(importId: String) {
        log("$importId retry")
        lane(importId).withLock {
            val row = dao.job(owner, importId) ?: return@withLock
            if (row.status == ImportJobStatus.FAILED.key) {
                stopRequested.remove(importId)
                // The trailing slash keeps ids that share a prefix, such as "a1" and "a12", from
                // clearing each other's backoffs.
                backoffs.keys.removeAll { key -> key.startsWith("$importId/") }
                dao.put(
                    row.copy(
                        status = ImportJobStatus.ACTIVE.key,
                        attempt = row.attempt + 1,
                        error = null,
                        updatedAtMs = wallMs(),
                    ),
                )
                // Notified while the lane lock is still held, after the write.
                changed()
            }
        }
        // Runs outside the lock even when the row is missing or not FAILED.
        requestService()
        kick()
    }

    override suspend fun delete(importId: String): Boolean {
        log("$importId delete requested")
        // The stop request is marked before the lane lock is taken.
        stopRequested += importId
        val claimed = lane(importId).withLock {
            val row = dao.job(owner, importId) ?: return@withLock false
            // A row that is already pending counts as claimed, so a repeated delete still returns
            // true.
            if (row.status == ImportJobStatus.DELETE_PENDING.key) {
                true
            } else {
                (dao.claimDelete(owner, importId, wallMs()) == 1).also {
                    if (it) changed()
                }
            }
        }
        if (claimed) {
            // Added again after the claim because a concurrent retry can remove the id from
            // stopRequested between the first mark and the lane lock.
            stopRequested += importId
            requestDrainWork()
            kick()
            return true
        }
        // Nothing was claimed: take back the stop request.
        withdrawStop(importId)
        return false
    }

    override fun start(scope: CoroutineScope, dispatcher: CoroutineDispatcher): Job {
        // An active loop is returned as is, so repeated calls do not start a second worker.
        loop?.takeIf { it.isActive }?.let { return it }
        return scope.launch(dispatcher) {
            while (isActive) {
                val pendingDelay = try {
                    step()
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so cancelling the scope ends the loop instead of
                    // being treated as a failure with a 30-second retry.
                    throw error
                } catch (error: Exception) {
                    // Try again after 30 seconds.
                    30_000L
                }
                if (pendingDelay == null) {
                    // No pending deadline: wait until kicked.
                    wake.receive()
                } else {
                    // The 50 ms floor keeps a zero or negative deadline from spinning the loop. A
                    // timeout returns null, which just runs another step.
                    withTimeoutOrNull(pendingDelay.coerceAtLeast(50L)) { wake.receive() }
                }
            }
        }.also { loop = it }
    }

    fun kick() {
        wake.trySend(Unit)
    }
}
