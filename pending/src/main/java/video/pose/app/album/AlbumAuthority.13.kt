package video.pose.app.album

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AlbumAuthority(
    private val owner: String,
) {
    private val rows = Mutex()

    private val ending = Any()
    private val denied = mutableSetOf<CopyKey>()

    @Volatile private var sealed = false

    /** Space-pressure eviction: one admitted copy, or nothing. */
    suspend fun evictForSpace(expected: AlbumCopyRow, now: Long): Boolean {
        // Serialized with the other row changes made under the rows lock.
        return rows.withLock {
            val observed = expected.exchangeId ?: return@withLock false
            val cameraId = expected.cameraId
            val exchange = exchange(cameraId)
            if (exchange != observed) return@withLock false
            val row = dao.copy(
                owner,
                expected.sessionId,
                expected.runId,
                expected.cameraId,
            )
            // Re-read the row; any change since the caller saw it cancels the eviction instead of
            // acting on a stale copy.
            if (row != expected) return@withLock false
            synchronized(ending) {
                if (
                    !mayEvict(expected.cameraId, observed) ||
                    playing(expected.key, now) ||
                    sealed ||
                    expected.key in denied
                ) {
                    return@withLock false
                }
                // Recording the key admits each copy once; a later call for the same key returns
                // false.
                denied += expected.key
                evicted(expected.key)
            }
            val intent = expected.copy(status = STATUS_EVICTING, error = null, retryable = false)
            // The EVICTING row is written before finishing, so an interrupted eviction is left for
            // recoverEvictions.
            dao.putCopy(intent)
            finishEviction(intent)
        }
    }

    /** Finishes evictions left in the EVICTING state; returns whether any are still left. */
    suspend fun recoverEvictions(): Boolean {
        // Runs under the rows lock so it does not interleave with other row changes.
        return rows.withLock {
            dao.copiesIn(owner, listOf(STATUS_EVICTING), RECOVERY_LIMIT).forEach { finishEviction(it) }
            // Each call handles at most RECOVERY_LIMIT rows; this probe tells the caller to run it
            // again.
            dao.copiesIn(owner, listOf(STATUS_EVICTING), 1).isNotEmpty()
        }
    }

    private companion object {
        const val RECOVERY_LIMIT = 100
        const val STATUS_EVICTING = "EVICTING"
    }
}
