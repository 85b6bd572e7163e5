package video.pose.app.album

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.album.AlbumRefresh
import video.pose.core.media.ReplayRun

internal class AlbumAuthority(
    val owner: String,
    private val process: String,
    private val changed: () -> Unit,
) {
    private val gate = Mutex()
    private val flows = ConcurrentHashMap<CopyKey, MutableStateFlow<Boolean>>()
    private val opened = ConcurrentHashMap<CopyKey, Long>()
    private val held = ConcurrentHashMap<CopyKey, Held>()

    /**
     * Null means no left-over checks are known; walked and answered then return at once.
     */
    @Volatile private var left: List<AlbumCheckRow>? = null
    @Volatile private var sealUnwritten: Boolean = false

    /**
     * After a refresh settles, deletes the left-over checks that carry no camera id and drops
     * them from [left], then reports a change.
     */
    suspend fun walked(result: AlbumRefresh) {
        settle()
        // Other refresh results leave the left-over checks alone and report no change.
        if (result != AlbumRefresh.Applied && result != AlbumRefresh.Superseded) return
        val pending = left ?: return
        // With no row lacking a camera id, nothing is deleted but the change is still reported.
        if (!pending.any { it.cameraId.isEmpty() }) {
            changed()
            return
        }
        gate.withLock {
            try {
                dao.deleteLeftChecks(owner, process, cameraId = "", sessionId = "", runId = "")
                // Filters the current left rather than pending, since left may have changed while
                // waiting for the lock; a failed delete leaves it as it was.
                left = left?.filterNot { it.cameraId.isEmpty() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed delete is ignored.
            }
        }
        changed()
    }

    /** Seals when authentication failed; if the seal is still unwritten, settles what is owed. */
    suspend fun authenticated(ok: Boolean) {
        seal(!ok)
        if (!sealUnwritten) return
        owe(null)
    }

    /** Deletes the left-over checks recorded for [run] and drops them from [left]. */
    private suspend fun answered(run: ReplayRun) {
        val pending = left ?: return
        fun ours(row: AlbumCheckRow) =
            row.cameraId == run.owner && row.sessionId == run.key.sessionId &&
                row.runId == run.key.runId
        if (pending.none { ours(it) }) return   // no left-over check belongs to this run
        gate.withLock {
            try {
                dao.deleteLeftChecks(
                    owner, process,
                    cameraId = run.owner,
                    sessionId = run.key.sessionId,
                    runId = run.key.runId,
                )
                // Only the rows just deleted leave the in-memory set.
                left = left?.filterNot(::ours)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed delete is ignored.
            }
        }
        changed()
    }

    /** Drops the in-memory state held for an evicted copy. */
    fun evicted(key: CopyKey) {
        // Anyone still holding the removed flow sees true; later lookups for this key find
        // nothing.
        flows.remove(key)?.value = true
        held.remove(key)
        opened.remove(key)
    }
}
