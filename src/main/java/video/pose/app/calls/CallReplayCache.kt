package video.pose.app.calls

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * On-device store of replay pieces in [dir]: `<sha>.mp4` for a complete piece and `<sha>.part`
 * for an unfinished one. Which pieces are still needed is derived from a ledger of
 * `(account, call_id, piece_sha)` rows kept in [LEDGER], together with the last-use time of each
 * piece. Pieces held through a [Hold] are pinned in memory and never deleted while pinned.
 */
class CallReplayCache(
    val dir: File,
    private val account: () -> String?,
    private val scope: CoroutineScope,
    /** Free bytes left for this cache to grow. */
    private val usable: () -> Long = { dir.mkdirs(); dir.usableSpace },
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val io: CoroutineContext = Dispatchers.IO
) {
    @Serializable
    data class Ref(val a: String, val c: String, val s: String)

    /** The persisted shape: refs and last-use times together in one document. */
    @Serializable
    data class Ledger(val v: Int = 1, val refs: List<Ref> = emptyList(), val used: Map<String, Long> = emptyMap())

    /** Guards [refs] and [used]. */
    private val ledgerLock = Mutex()

    // Lazily loaded under ledgerLock, rewritten on every mutation unless the file was unreadable.
    private var refs: MutableSet<Ref>? = null
    private val used = HashMap<String, Long>()
    // True when the ledger file exists but could not be read; the sweep then deletes no
    // unreferenced pieces, since the real refs are unknown.
    private var unknownRefs = false

    // In-process pins: shas this process holds a [Hold] for. Never persisted.
    private val pins = HashMap<String, Int>()

    private val swept = AtomicBoolean()

    /** Pins the sha-shaped entries of [shas] to the current account and [callId], and rewrites the
     * ledger. The returned [Hold] releases the pins when closed. */
    suspend fun hold(callId: String, shas: Collection<String>): Hold {
        val pinned = shas.filter { validSha(it) }.toSet()
        // Pins are taken before the ref is written, so a sweep or another hold's release that runs
        // in between cannot delete these pieces while no row maps them yet.
        synchronized(pins) { for (sha in pinned) pins[sha] = (pins[sha] ?: 0) + 1 }
        // With no account, rows go under the empty name.
        val who = account() ?: ""
        try {
            withContext(io) {
                ledgerLock.withLock {
                    val ledger = loaded()
                    val at = nowMs()
                    for (sha in pinned) {
                        ledger.add(Ref(who, callId, sha))
                        used[sha] = at
                    }
                    save()
                }
            }
        } catch (t: Throwable) {
            unpin(pinned)
            throw t
        }
        return Hold {
            unpin(pinned)
            // Released pieces that no ref maps anymore can be reclaimed right away.
            if (pinned.isNotEmpty()) scope.launch(io) {
                runCatching { for (sha in pinned) removeIfUnreferenced(sha) }
            }
        }
    }

    /** Drops every row of the current account for the given calls, then removes pieces that no
     * row references anymore. */
    suspend fun forget(callIds: Collection<String>) {
        withContext(io) {
            val wanted = callIds.toSet()
            // An empty set returns without taking the lock or saving.
            if (wanted.isEmpty()) return@withContext
            val who = account() ?: ""
            val touched = ledgerLock.withLock {
                val ledger = loaded()
                val gone = ledger.filter { it.a == who && it.c in wanted }
                if (gone.isNotEmpty()) {
                    ledger.removeAll(gone.toSet())
                    save()
                }
                gone.map { it.s }.toSet()
            }
            for (sha in touched) removeIfUnreferenced(sha)
        }
    }

    /** Runs [sweep] at most once per instance. */
    suspend fun sweepOnce() {
        // A sweep that throws is not retried by this instance.
        if (swept.compareAndSet(false, true)) sweep()
    }

    /**
     * Removes pieces no ref maps (unless the ledger was unreadable), removes `.part` files older
     * than [PART_STALE_MS] that have no complete `.mp4` beside them, drops refs and use times of
     * pieces that are neither on disk nor pinned, and then enforces the size cap.
     */
    suspend fun sweep() {
        withContext(io) {
            ledgerLock.withLock {
                val ledger = loaded()
                val onDisk = files().groupBy { shaOf(it.name) }
                val referenced = ledger.map { it.s }.toSet()
                var changed = false
                for ((sha, files) in onDisk) {
                    if (sha !in referenced) {
                        if (!unknownRefs) removeFiles(sha)
                        continue
                    }
                    val part = files.firstOrNull { it.name.endsWith(PART) }
                    if (part != null) {
                        if (files.none { it.name.endsWith(MP4) } &&
                            nowMs() - part.lastModified() > PART_STALE_MS
                        ) {
                            removeOne(sha, part)
                        }
                    }
                }
                // Listed again so pieces deleted above lose their refs and use times in this pass.
                val disk = files().map { shaOf(it.name) }.toSet()
                val backed = synchronized(pins) { pins.keys.toSet() }
                // A ref survives while its piece is pinned, even with no file on disk yet.
                if (ledger.removeAll { it.s !in disk && it.s !in backed }) changed = true
                if (used.keys.retainAll(disk + backed)) changed = true
                if (changed) save()
            }
            // Runs after ledgerLock is released because enforceCap takes the same lock, and a
            // kotlinx Mutex is not reentrant.
            enforceCap()
        }
    }

    /** Deletes pieces while the cache exceeds [capBytes]: least recently used `.mp4`s first, then
     * the oldest `.part`s. Pinned pieces are skipped. */
    suspend fun enforceCap() {
        withContext(io) {
            ledgerLock.withLock {
                // Loads the ledger so that used is filled before the sort below.
                loaded()
                val files = files()
                var total = files.sumOf { it.length() }
                // For example, 5 GB usable and 2 GB held gives a 700 MB cap, and 20 GB usable caps
                // at 1 GiB. The held bytes count because they would be free if the cache were
                // empty. A failing usable() counts as 0.
                val cap = capBytes(total)
                if (total > cap) {
                    val order = files.filter { it.name.endsWith(MP4) }
                        .sortedBy { used[shaOf(it.name)] ?: it.lastModified() } +
                        files.filter { it.name.endsWith(PART) }.sortedBy { it.lastModified() }
                    for (f in order) {
                        if (total <= cap) break
                        val length = f.length()
                        // The length is read before deleting, and total drops only when the delete
                        // actually ran.
                        if (removeOne(shaOf(f.name), f)) total -= length
                    }
                }
            }
        }
    }

    /** A tenth of the usable space plus the bytes this cache already [held], at most [CAP_MAX_BYTES]. */
    fun capBytes(held: Long): Long =
        min(CAP_MAX_BYTES, (runCatching { usable() }.getOrDefault(0L).coerceAtLeast(0L) + held) / 10)

    private suspend fun removeIfUnreferenced(sha: String) {
        ledgerLock.withLock {
            // The sha check comes before any path is built from it. used is dropped only if the
            // files were removed, and the ledger is saved only if a use time was actually dropped.
            if (loaded().none { it.s == sha } && !unknownRefs && validSha(sha) && removeFiles(sha) && used.remove(sha) != null) {
                save()
            }
        }
    }

    private fun removeFiles(sha: String): Boolean = locked(sha) {
        File(dir, sha + MP4).delete()
        File(dir, sha + PART).delete()
    }

    private fun removeOne(sha: String, file: File): Boolean = locked(sha) {
        file.delete()
    }

    /** Runs [block] only if the per-sha lock is free and the sha is not pinned. */
    private fun locked(sha: String, block: () -> Unit): Boolean {
        val lock = CallReplayLocks.of(dir, sha)
        // tryLock instead of waiting: a piece whose per-sha lock is busy is skipped, so no
        // deletion blocks while ledgerLock is held.
        if (!lock.tryLock()) return false
        try {
            synchronized(pins) {
                if ((pins[sha] ?: 0) <= 0) {
                    block()
                    return true
                }
            }
        } finally {
            lock.unlock()
        }
        return false
    }

    private fun unpin(set: Set<String>) {
        synchronized(pins) {
            for (sha in set) {
                // An unknown sha counts as 1, so the count never goes negative.
                val count = (pins[sha] ?: 1) - 1
                if (count <= 0) {
                    pins.remove(sha)
                    continue
                }
                pins[sha] = count
            }
        }
    }

    private fun files(): List<File> =
        (dir.listFiles() ?: emptyArray()).filter { it.isFile && FILE.matches(it.name) }

    private fun loaded(): MutableSet<Ref> {
        // Read from disk once per instance. Later changes to the file by anything else are not
        // seen.
        refs?.let { return it }
        val file = File(dir, LEDGER)
        val result = runCatching {
            if (file.isFile) json.decodeFromString(Ledger.serializer(), file.readText()) else Ledger()
        }
        // Set only on the first load. While true, the sweep keeps unreferenced pieces.
        unknownRefs = result.isFailure
        val ledger = result.getOrNull() ?: Ledger()
        used.clear()
        used.putAll(ledger.used)
        val set = ledger.refs.toMutableSet()
        refs = set
        return set
    }

    /** Writes the ledger to a temp file, syncs it and renames it over [LEDGER]. */
    private fun save() {
        // An existing ledger that could not be read is kept as it is, not replaced by the rows
        // known to this instance.
        if (unknownRefs) return
        dir.mkdirs()
        val tmp = File(dir, "$LEDGER.tmp")
        FileOutputStream(tmp).use { stream ->
            val bytes = json.encodeToString(
                Ledger.serializer(),
                Ledger(refs = (refs ?: emptySet()).toList(), used = HashMap(used))
            ).toByteArray(Charsets.UTF_8)
            stream.write(bytes)
            stream.flush()
            // Synced before the rename, so the renamed ledger has its bytes on disk. A failed
            // write leaves the previous ledger in place.
            stream.fd.sync()
        }
        if (!tmp.renameTo(File(dir, LEDGER))) {
            tmp.delete()
            throw IOException("ledger_rename")
        }
    }

    /** Releases its pins exactly once, on the first [close]. */
    class Hold(private val release: () -> Unit) : AutoCloseable {
        private val closed = AtomicBoolean()

        override fun close() {
            // Later closes do nothing.
            if (closed.compareAndSet(false, true)) release()
        }
    }

    companion object {
        /**
         * 1 shl 30 is 1,073,741,824 bytes.
         */
        const val CAP_MAX_BYTES = 1L shl 30
        const val LEDGER = "refs.json"
        private const val MP4 = ".mp4"
        private const val PART = ".part"
        /**
         * Seven days, 604,800,000 ms.
         */
        const val PART_STALE_MS = 7L * 24 * 60 * 60 * 1000

        /**
         * Only a 64-character lowercase hex name with a .mp4 or .part suffix matches, so the
         * ledger and its temp file are never treated as pieces.
         */
        private val FILE = Regex("^[0-9a-f]{64}\\.(mp4|part)$")
        private val SHA = Regex("^[0-9a-f]{64}$")
        private val json = Json { ignoreUnknownKeys = true }

        private fun shaOf(name: String): String = name.substringBefore('.')

        private fun validSha(s: String): Boolean = SHA.matches(s)
    }
}
