package video.pose.app.album

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the AlbumAuthority class. This part handles renewing and storing
// album copy rows, and the checks for whether access to a copy is denied or revoked.
// Members used here but declared in other parts of the class:
//   private val dao: AlbumDao
//   fun inhibit()
//   fun standing(cameraId: String, exchangeId: String?, third Long? parameter with a default): Boolean
//   private class Pending
internal class AlbumAuthority(
    val owner: String,
) {
    private val rows = Mutex()
    private val flows = ConcurrentHashMap<CopyKey, MutableStateFlow<Boolean>>()
    private val denied = mutableSetOf<CopyKey>()
    private val ended = ConcurrentHashMap<String, Set<String?>>()
    private val unwritten = ConcurrentHashMap<CopyKey, Pending>()
    private class Held(val exchangeId: String?, val grant: CopyProjection)
    private val held = ConcurrentHashMap<CopyKey, Held>()
    private val ending = Any()
    // Once sealed, every copy counts as revoked.
    @Volatile private var sealed = false
    @Volatile private var sealUnwritten = false
    fun isSealed(): Boolean = sealed

    fun sealAccess() {
        sealed = true
        sealUnwritten = true
        inhibit()
    }

    // Renews only when the stored row still equals the expected one, is not being evicted
    // and has no unwritten pending entry.
    suspend fun renew(key: CopyKey, expected: AlbumCopyRow?): Boolean = rows.withLock {
        // The read and the comparison run under the rows mutex, so no other renew or store can
        // change the row in between.
        val row = dao.copy(key.owner, key.sessionId, key.runId, key.cameraId)
        if (row != expected || row?.state == "EVICTING" || unwritten.containsKey(key)) return@withLock false
        // Drop the copy's denial, revocation flow and held grant.
        synchronized(ending) {
            // All three are cleared in one block synchronized on ending, so code locking ending
            // sees them change together.
            denied.remove(key); flows.remove(key); held.remove(key)
        }
        true
    }

    /** True when access is sealed or the copy is denied for this exchange. */
    fun revoked(key: CopyKey, exchangeId: String): Boolean = sealed || denies(key, exchangeId)

    fun denies(key: CopyKey, exchangeId: String?): Boolean =
        key in denied ||
            ended[key.cameraId]?.let { null in it || it.contains(exchangeId) } == true ||
            standing(key.cameraId, exchangeId)

    suspend fun store(row: AlbumCopyRow): Boolean = rows.withLock {
        val current = dao.copy(row.owner, row.sessionId, row.runId, row.cameraId)
        if (current?.state == "EVICTING") return@withLock false
        // A row without an exchange may carry neither a grant nor files.
        require(row.exchangeId != null || (row.grantJson == null && row.filesJson == null))
        // Because && binds before ||, a row with no exchange is checked only against the denial
        // set.
        if (row.key in denied || row.exchangeId != null && denies(row.key, row.exchangeId)) return@withLock false
        dao.putCopy(row)
        true
    }
}
