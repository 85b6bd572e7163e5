package video.pose.app.album

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AlbumAuthority internal constructor(
    private val owner: String,
    private val process: String,
    private val changed: () -> Unit
) {
    private val gate = Mutex()
    private val rows = Mutex()
    private val flows = ConcurrentHashMap<CopyKey, MutableStateFlow<Boolean>>()
    private val denied = mutableSetOf<CopyKey>()
    private val unwritten = ConcurrentHashMap<CopyKey, Pending>()
    @Volatile private var sealed = false
    @Volatile private var sealUnwritten = false
    private val held = ConcurrentHashMap<CopyKey, Held>()
    @Volatile private var left: List<AlbumCheckRow>? = null

    suspend fun forget(check: AlbumCheckRow) {
        gate.withLock {
            try {
                getDao().deleteLeftChecks(owner, process, check.cameraId, check.sessionId, check.runId)
                // The cached list is trimmed only after the delete succeeds.
                left = left?.filterNot {
                    it.cameraId == check.cameraId && it.sessionId == check.sessionId && it.runId == check.runId
                }
            } catch (cancel: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; other failures are
                // ignored.
                throw cancel
            } catch (_: Exception) {
            }
        }
    }

    private suspend fun seal(on: Boolean) {
        // A seal that could not be written is tried again.
        val retry = sealUnwritten
        // Returns only when the state already matches and no earlier seal write is still
        // outstanding.
        if (sealed == on && !retry) return
        if (on) {
            // Sealing takes effect in memory before any write, so a failed write leaves it sealed
            // and flagged for retry.
            sealed = true
            sealUnwritten = true
            inhibit()
            changed()
        }
        // Either write failing returns early with sealUnwritten unchanged; unsealing keeps sealed
        // true until both writes succeed.
        try {
            getDao().addCopyState(AlbumCopyStateRow(owner, -1L, -1L, null))
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            return
        }
        try {
            getDao().sealCopies(owner, if (on) System.currentTimeMillis() else null)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            return
        }
        sealUnwritten = false
        if (!on) {
            sealed = false
            // Only open flows never fenced are dropped; denied keys keep their flow and held
            // entry.
            val open = flows.filter { (key, flow) ->
                flow.value && key !in denied
            }.keys
            open.forEach {
                flows.remove(it)
                held.remove(it)
            }
            changed()
        }
    }

    private suspend fun fence(rows: List<AlbumCopyRow>, reason: Copy.Why) {
        if (rows.isEmpty()) return
        // Every key is fenced in memory before any row is written.
        rows.forEach {
            denied += it.key
            flows[it.key]?.value = true
            unwritten[it.key] = Pending(reason)
        }
        changed()
        rows.forEach { write(it, reason) }
        changed()
    }

    private class Pending(val reason: Copy.Why)
}
