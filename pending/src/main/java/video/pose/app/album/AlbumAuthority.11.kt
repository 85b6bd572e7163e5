package video.pose.app.album

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AlbumAuthority(
    val owner: String,
    /** Called after a flush that wrote everything back. */
    private val changed: () -> Unit,
) {
    private val rows = Mutex()
    private val denied = mutableSetOf<CopyKey>()
    /** Copies whose UNAVAILABLE state still has to be written to the store. */
    private val unwritten = ConcurrentHashMap<CopyKey, Pending>()

    /** Generations whose delete check is still owed to the store. */
    private val owed = mutableSetOf<Long>()

    /** Stream authorities held in memory; the ids in [streamsUnwritten]
     *  still have to be stored. */
    private val streams = ConcurrentHashMap<Pair<String, String>, AlbumStreamAuthorityRow>()
    private val streamsUnwritten = mutableSetOf<Pair<String, String>>()
    @Volatile private var sealUnwritten = false
    @Volatile private var sealed = false

    /** An unwritten copy together with the reason to record for it. */
    private class Pending(val reason: Copy.Why)

    /** Marks the stored copy UNAVAILABLE with the given reason, unless its row
     *  is gone or being evicted. A failed write leaves the copy unwritten. */
    private suspend fun write(row: AlbumCopyRow, reason: Copy.Why?) {
        /**
         * Holds the lock so no other write under it lands between this read and put.
         */
        rows.withLock {
            try {
                val found = dao.copy(row.owner, row.sessionId, row.runId, row.cameraId)
                    ?: return@withLock
                // An evicting row is left as it is but still counts as written.
                if (found.state != "EVICTING") {
                    dao.putCopy(
                        found.copy(
                            state = "UNAVAILABLE",
                            reason = (reason ?: Copy.Why.REFUSED).name,
                        ),
                    )
                }
                unwritten -= row.key
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; only store failures are
                // swallowed.
                throw cancelled
            } catch (exception: Exception) {
                // stays unwritten for the next flush
            }
        }
    }

    /** Writes back the pending seal, streams and copies, then the owed delete
     *  checks once nothing else is pending. Returns whether all of it went through. */
    suspend fun flush(): Boolean {
        var clean = true
        try {
            if (sealUnwritten) {
                seal(sealed)
            }
            // A failure stops this loop, and the ids not yet reached stay pending.
            for (id in streamsUnwritten.toList()) {
                dao.putStreamAuthority(streams.getValue(id))
                streamsUnwritten -= id
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            clean = false
        }
        // Iterates over a snapshot because write removes entries from the live map.
        for ((key, pending) in unwritten.toMap()) {
            val row = try {
                dao.copy(key.owner, key.sessionId, key.runId, key.cameraId)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                // A failed read keeps the copy pending for the next flush.
                continue
            }
            when {
                row == null -> { unwritten -= key; denied -= key }
                row.grantJson != null || row.bytes != 0L ||
                    row.state in AlbumCopyState.LIVE -> write(row, pending.reason)
                // a copy without grant, bytes or live state needs no write-back
                else -> { unwritten -= key; denied -= key }
            }
        }
        // Delete checks run only after the seal, every stream and every copy are written.
        var ready = clean && unwritten.isEmpty() && !sealUnwritten
        if (ready) {
            for (generation in owed.toList()) {
                // A generation leaves owed only once its check succeeds; one failure marks the
                // flush unready but the rest are still tried.
                try { dao.deleteCheck(owner, generation); owed -= generation }
                catch (cancelled: CancellationException) { throw cancelled }
                catch (exception: Exception) { ready = false }
            }
        }
        if (ready) changed()
        return ready
    }
}
