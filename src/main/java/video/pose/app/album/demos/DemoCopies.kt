package video.pose.app.album.demos

import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.album.AlbumThumbnailer
import video.pose.app.album.Playable
import video.pose.app.media.stream.PoseStreams

/**
 * Local copies of published demos for one owner: reserve, download, retry,
 * evict and tombstone. Every row change is a compare-and-set against the
 * row that was read, and each download attempt lives in its own generation
 * directory ({demoId}/{attemptStamp}/) so evict and retry delete whole file
 * sets.
 */
class DemoCopies(
    private val dao: DemoCopyDao,
    private val fetcher: DemoAssetFetcher,
    private val owner: String,
    private val root: File,
    private val authority: () -> DemoAuthority,
    // Stamp clock, replaceable by the caller.
    private val wallMs: () -> Long = { System.currentTimeMillis() },
    internal val thumbnailer: AlbumThumbnailer = AlbumThumbnailer.NONE,
) {
    // Highest stamp handed out, so stamps strictly increase even when two
    // attempts fall into the same wall-clock millisecond.
    private var lastStampMs = 0L

    private fun stamp(above: Long = 0L): Long = synchronized(this) {
        // The stamp is the largest of the wall clock, one past the last stamp and one past
        // `above`. With the clock at 1000, lastStampMs at 1000 and above at 0, it gives 1001. With
        // above at 2000, it gives 2001.
        maxOf(wallMs(), maxOf(lastStampMs + 1, above + 1)).also { lastStampMs = it }
    }

    val rows: Flow<List<DemoCopyRow>>
        get() = dao.observe(owner)

    /** Download progress per demo id while a fetch is running. */
    val progress = MutableStateFlow(emptyMap<String, Int>())

    /** Last failure reason per demo id; kept in memory only, never persisted. */
    private val reasons = ConcurrentHashMap<String, String>()

    /** Per-demo fence; set to true once the current attempt must stop. */
    private val fences = ConcurrentHashMap<String, MutableStateFlow<Boolean>>()

    fun lastFailure(demoId: String): String? = reasons[demoId]

    // The picture inside the row's stamped generation directory, or null
    // when the directory is invalid or the picture does not exist.
    fun picture(row: DemoCopyRow): File? =
        runCatching { File(generationDirectory(row.demoId, row.changedAtMs), PICTURE) }
            .getOrNull()
            ?.takeIf { it.isFile }

    // Writes a tombstone for the demo: up to four compare-and-set tries,
    // then an unconditional write.
    private suspend fun tombstone(demoId: String) {
        var tries = 0
        while (tries < 4) {
            tries++
            val held = dao.copy(owner, demoId)
            if (held != null) {
                // The row is replaced only if its stamp is still the one read. On a lost race the
                // loop reads again, up to four times.
                if (dao.casUnavailableInPlace(owner, demoId, held.changedAtMs) == 1) {
                    // The fence is raised only after the row change, so a running fetch stops and
                    // a later run sees UNAVAILABLE.
                    fenceFor(demoId).value = true
                    retireParts(demoId, held.changedAtMs, true)
                    return
                }
            } else if (dao.casReserve(owner, demoId, null, barrierRow(demoId, 0L)) == 1) {
                fenceFor(demoId).value = true
                return
            }
        }
        // After four lost races, the tombstone is written without any comparison.
        val held = dao.copy(owner, demoId)
        val row = held?.copy(
            status = DemoCopyStatus.UNAVAILABLE.key, doneBytes = 0L, projectionJson = null,
        ) ?: barrierRow(demoId, 0L)
        dao.put(row)
        fenceFor(demoId).value = true
    }

    // An UNAVAILABLE row with no content, stamped above the given stamp.
    private fun barrierRow(demoId: String, above: Long): DemoCopyRow {
        val now = stamp(above)
        return DemoCopyRow(
            owner, demoId, DemoCopyStatus.UNAVAILABLE.key, "", "", 0L, 0L, 0L, null, null, now, now,
        )
    }

    fun fenceFor(demoId: String): MutableStateFlow<Boolean> =
        fences.computeIfAbsent(demoId) { MutableStateFlow(false) }

    private fun newFence(demoId: String): MutableStateFlow<Boolean> {
        val fresh = MutableStateFlow(false)
        fences[demoId] = fresh
        return fresh
    }

    /** The contained per-demo area path, guarded against paths that leave
     *  the demo root. */
    fun directory(demoId: String): File {
        require(DemoIds.demo(demoId)) { "demo id" }
        val area = File(root, demoId)
        val canonicalRoot = root.canonicalFile
        val canonical = area.canonicalFile
        // Comparing canonical paths rejects ids that resolve elsewhere through "..", links or
        // extra path segments.
        require(canonical.path == File(canonicalRoot, demoId).path) {
            "outside the demo root"
        }
        return canonical
    }

    /** One acquisition attempt's generation directory, checked to stay
     *  below the demo area. */
    fun generationDirectory(demoId: String, stamp: Long): File {
        val area = directory(demoId)
        val generation = File(area, stamp.toString()).canonicalFile
        // Appending the separator stops a sibling such as "12" from matching "1" as a prefix.
        require(generation.path.startsWith(area.path + File.separator)) {
            "attempt outside the demo area"
        }
        return generation
    }

    /** The generation directory of the current row, or null without a row. */
    suspend fun ownedDirectory(demoId: String): File? {
        val row = dao.copy(owner, demoId) ?: return null
        return generationDirectory(demoId, row.changedAtMs)
    }

    suspend fun request(entry: DemoEntry.Published): DemoCopyRow {
        val held = dao.copy(owner, entry.id)
        if (held != null && held.copyStatus != DemoCopyStatus.NONE) return held
        // A NONE row that is requested again gets a stamp above its old one, so the new attempt
        // uses a fresh generation directory.
        val now = stamp(held?.changedAtMs ?: 0L)
        val row = DemoCopyRow(
            owner, entry.id, DemoCopyStatus.DOWNLOADING.key,
            entry.cameraId, entry.streamId, entry.version, entry.bytes,
            0L, null, DemoJson.encodePublished(entry),
            now, now,
        )
        // Insert only over the row that was read; otherwise report the winner.
        if (dao.casReserve(owner, entry.id, held, row) == 1) {
            // A fresh fence replaces any raised one, so an earlier evict or tombstone does not
            // stop this new attempt.
            newFence(entry.id)
            registerAttempt(entry.id, now)
            return row
        }
        // When the insert loses, the winner's row is returned, or the proposed row if no row
        // exists any more.
        return dao.copy(owner, entry.id) ?: row
    }

    suspend fun status(demoId: String): DemoCopyRow? = dao.copy(owner, demoId)

    /** Opens the demo as a stream. Tombstoned demos return null, and the
     *  stream stays valid only while the authority is unchanged. */
    suspend fun stream(entry: DemoEntry.Published): Playable? {
        val row = dao.copy(owner, entry.id)
        if (row?.copyStatus == DemoCopyStatus.UNAVAILABLE) return null
        val captured = authority()
        val spec = fetcher.stream(
            entry.id, DemoJson.encodePublished(entry),
            { authority() == captured },
        ) ?: return null
        return PoseStreams.playable(spec, fenceFor(entry.id))
    }

    suspend fun projectionJsonOf(demoId: String): String? =
        dao.copy(owner, demoId)?.projectionJson

    /** Runs one acquisition to its commit or failure. Only one run per
     *  attempt proceeds in this process; others just report the row. */
    suspend fun run(demoId: String): DemoCopyRow? {
        val held = dao.copy(owner, demoId) ?: return null
        if (held.copyStatus != DemoCopyStatus.DOWNLOADING) return held
        val key = attemptKey(demoId, held.changedAtMs)
        // The key includes the stamp, so only one run per generation claims it in this process.
        // The map is shared by every instance on the same canonical root and owner. A caller that
        // loses the claim gets the row as it is now.
        if (INFLIGHT.putIfAbsent(key, true) != null) return dao.copy(owner, demoId)
        try {
            // Re-read after the claim, because the row may have moved to another status or stamp
            // between the first read and putIfAbsent.
            val current = dao.copy(owner, demoId) ?: return null
            if (current.copyStatus != DemoCopyStatus.DOWNLOADING ||
                current.changedAtMs != held.changedAtMs
            ) {
                return current
            }
            val directory = generationDirectory(demoId, current.changedAtMs)
            val captured = authority()
            val fence = fenceFor(demoId)
            registerAttempt(demoId, current.changedAtMs)
            reasons.remove(demoId)
            val result = try {
                fetcher.fetch(
                    demoId, current.metadataJson ?: "", directory,
                    {
                        // The fetch continues only while the authority is unchanged, no fence has
                        // been raised and this stamp is still the active attempt.
                        authority() == captured && !fence.value &&
                            isCurrentAttempt(demoId, current.changedAtMs)
                    },
                    { percent -> progress.update { it + (demoId to percent) } },
                )
            } finally {
                // A finished, failed or cancelled run leaves no percentage behind.
                progress.update { it - demoId }
            }
            // When the authority changed during the fetch, nothing is committed and the generation
            // directory is left as it is.
            if (authority() != captured) return dao.copy(owner, demoId)
            val next = when (result) {
                is DemoAssetFetcher.Result.Ready -> {
                    result.files.firstOrNull()?.let { file ->
                        withContext(Dispatchers.IO) {
                            thumbnailer.make(file, 0L, File(directory, PICTURE))
                        }
                    }
                    current.copy(
                        status = DemoCopyStatus.OFFLINE.key, doneBytes = current.bytes,
                        projectionJson = result.projectionJson,
                    )
                }
                is DemoAssetFetcher.Result.Failed -> {
                    reasons[demoId] = result.reason
                    runCatching {
                        Log.w(
                            "PoseDemoCopy",
                            "demo=${demoId.take(8)} failed=${result.reason}",
                        )
                    }
                    withContext(Dispatchers.IO) { directory.deleteRecursively() }
                    current.copy(status = DemoCopyStatus.FAILED.key)
                }
                DemoAssetFetcher.Result.Tombstoned -> {
                    // A half-filled directory is dropped and the demo tombstoned.
                    withContext(Dispatchers.IO) { directory.deleteRecursively() }
                    tombstone(demoId)
                    return dao.copy(owner, demoId)
                }
            }
            // The commit succeeds only if the row is still DOWNLOADING with the same version and
            // stamp that this run started from.
            val committed = dao.casCopyPut(
                owner, demoId, DemoCopyStatus.DOWNLOADING.key,
                current.demoVersion, current.changedAtMs, next,
            )
            if (committed == 1) {
                if (result is DemoAssetFetcher.Result.Ready) {
                    // Only a Ready commit deactivates the attempt and deletes the demo's parts
                    // directory.
                    retireParts(demoId, current.changedAtMs, true)
                }
            } else {
                // Lost the race: this generation's files must not outlive
                // the row that won.
                withContext(Dispatchers.IO) { directory.deleteRecursively() }
            }
            return dao.copy(owner, demoId)
        } finally {
            INFLIGHT.remove(key)
        }
    }

    private fun partsKey(demoId: String): String =
        root.canonicalFile.path + "\u0000" + owner + "\u0000" + demoId

    private fun partsLock(demoId: String): Mutex =
        PARTS_LOCKS.computeIfAbsent(partsKey(demoId)) { Mutex() }

    // Records the attempt as current unless a newer one is already known.
    private suspend fun registerAttempt(demoId: String, stamp: Long): Attempt =
        partsLock(demoId).withLock {
            // A registration with an older or equal stamp keeps the held record, so a late caller
            // cannot roll the current attempt back.
            CURRENT_ATTEMPT.compute(partsKey(demoId)) { _, held ->
                if (held != null && held.stamp >= stamp) held else Attempt(stamp, true)
            }!!
        }

    private fun isCurrentAttempt(demoId: String, stamp: Long): Boolean {
        val attempt = CURRENT_ATTEMPT[partsKey(demoId)]
        return attempt != null && attempt.stamp == stamp && attempt.active
    }

    // Deactivates the attempt (unless a newer one exists) and optionally
    // deletes the demo's partial downloads.
    private suspend fun retireParts(demoId: String, stamp: Long, delete: Boolean) {
        partsLock(demoId).withLock {
            val key = partsKey(demoId)
            val attempt = CURRENT_ATTEMPT[key]
            // An older stamp never retires a newer attempt. The record keeps the higher stamp, now
            // inactive, so isCurrentAttempt fails for it.
            if (attempt == null || attempt.stamp <= stamp) {
                CURRENT_ATTEMPT[key] = Attempt(maxOf(stamp, attempt?.stamp ?: stamp), false)
                if (delete) {
                    withContext(Dispatchers.IO) {
                        File(directory(demoId), "parts").deleteRecursively()
                    }
                }
            }
        }
    }

    private fun attemptKey(demoId: String, stamp: Long): String =
        root.canonicalFile.path + "\u0000" + owner + "\u0000" + demoId + "\u0000" + stamp

    /** Only a FAILED copy retries, under a fresh generation stamp. */
    suspend fun retry(demoId: String): DemoCopyRow? {
        val held = dao.copy(owner, demoId) ?: return null
        if (held.copyStatus != DemoCopyStatus.FAILED) return held
        val next = held.copy(
            status = DemoCopyStatus.DOWNLOADING.key, changedAtMs = stamp(held.changedAtMs),
        )
        val won = dao.casCopyPut(
            owner, demoId, DemoCopyStatus.FAILED.key, held.demoVersion, held.changedAtMs, next,
        )
        if (won == 1) {
            newFence(demoId)
            registerAttempt(demoId, next.changedAtMs)
        }
        return dao.copy(owner, demoId)
    }

    suspend fun markUnavailable(demoId: String) {
        tombstone(demoId)
    }

    /** Drops the local copy back to NONE and deletes its files. */
    suspend fun evict(demoId: String) {
        val held = dao.copy(owner, demoId) ?: return
        // A tombstoned row is never rewritten to NONE. Only its files are removed.
        val won = if (held.copyStatus == DemoCopyStatus.UNAVAILABLE) {
            true
        } else {
            dao.casCopyPut(
                owner, demoId, held.status, held.demoVersion, held.changedAtMs,
                held.copy(
                    status = DemoCopyStatus.NONE.key, doneBytes = 0L, projectionJson = null,
                    changedAtMs = stamp(held.changedAtMs),
                ),
            ) == 1
        }
        // The fence is raised even when the compare-and-set lost.
        fenceFor(demoId).value = true
        if (!won) return
        retireParts(demoId, held.changedAtMs, true)
        // Files are deleted under the old stamp, because the NONE row carries a new one.
        val dir = generationDirectory(demoId, held.changedAtMs)
        withContext(Dispatchers.IO) { dir.deleteRecursively() }
    }

    companion object {
        const val PICTURE = "picture.jpg"

        private val INFLIGHT = ConcurrentHashMap<String, Boolean>()
        private val CURRENT_ATTEMPT = ConcurrentHashMap<String, Attempt>()
        private val PARTS_LOCKS = ConcurrentHashMap<String, Mutex>()

        private data class Attempt(val stamp: Long, val active: Boolean)
    }
}
