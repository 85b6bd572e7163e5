package video.pose.app.album.threads

import video.pose.app.ui.album.player.comments.ThreadMoment
import android.graphics.Bitmap
import android.util.LruCache
import java.io.File
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cache of thread frames, scoped by namespace: in-memory byte-bounded LRU → JPEG on disk → one
 * serialised decode, each request published as a Pending/Ready/Unavailable flow.
 *
 * Frames are keyed by the SOURCE media position in microseconds; the returned [ThreadFrame.Ready]
 * carries the decoded-frame pts.
 *
 * - leaving an album cancels and forgets its namespace's flows and loads;
 * - a media refresh re-resolves Unavailable requests of that video;
 * - no decode runs while recording is active; such requests are held and re-issued when it stops.
 */
class ThreadFrameCache(
    private val dir: File,
    private val locate: suspend (VideoKey, ThreadMoment) -> LocalFrameSource?,
    private val recordingActive: () -> Boolean,
    private val namespace: () -> String?,
    private val decoder: FrameDecoder = RetrieverDecoder,
    private val maxDiskBytes: Long = MAX_DISK_BYTES,
    private val maxMemoryBytes: Int = MAX_MEMORY_BYTES,
    parent: CoroutineScope,
    recordingStops: RecordingStops? = null,
) {
    // Child of the parent's job; a single IO worker runs every load.
    private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + Dispatchers.IO.limitedParallelism(1))

    init {
        // Re-issue the requests held while recording as soon as it stops; unsubscribe when the scope ends.
        recordingStops?.subscribe { recordingStopped() }?.let { off ->
            scope.coroutineContext[Job]?.invokeOnCompletion { off() }
        }
    }

    // Serialises decodes.
    private val serial = Mutex()
    /**
     * This map is in access order, so getOrPut also reorders it and every access must hold its
     * lock. Evicting past MAX_FLOWS also cancels the entry's load and forgets its request.
     */
    private val flows = object : LinkedHashMap<String, MutableStateFlow<ThreadFrame>>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, MutableStateFlow<ThreadFrame>>): Boolean {
            if (size <= MAX_FLOWS) return false
            jobs.remove(eldest.key)?.cancel(); requests.remove(eldest.key); return true
        }
    }
    private val jobs = ConcurrentHashMap<String, Job>()
    private val requests = ConcurrentHashMap<String, Request>()
    private val memory = object : LruCache<String, Bitmap>(maxMemoryBytes) {
        // Sizes are counted in bytes, so the LRU capacity maxMemoryBytes is a byte budget.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    // Every Ready bitmap in `flows` is pinned by its StateFlow as well as the LRU, so both share
    // one budget.
    private val heldBudget: Long get() = maxMemoryBytes.toLong()

    // Requests parked while recording, re-issued from the recording-stop notification.
    private val heldByRecording = HashSet<String>()
    // decoded pts per cached frame name, so a hit need not re-read its ".pts" file.
    private val decodedPtsByName: MutableMap<String, Long> =
        object : LinkedHashMap<String, Long>(512, 0.75f, true) {
            // The map is bounded to the 512 most recently used names. Misses fall back to the
            // ".pts" file.
            override fun removeEldestEntry(eldest: Map.Entry<String, Long>) = size > 512
        }

    /** The flow for one PTS in one size of the active namespace; starts its load unless one is running. */
    fun resolve(key: VideoKey, moment: ThreadMoment, size: FrameSize): StateFlow<ThreadFrame> {
        // Without a namespace, this returns a detached flow that is never stored or loaded.
        val ns = namespace() ?: return kotlinx.coroutines.flow.MutableStateFlow(ThreadFrame.Unavailable)
        val id = "$ns|${key.id}|${moment.cameraId}|${moment.streamId}|${moment.sourcePtsUs}|${size.name}"
        val out = synchronized(flows) { flows.getOrPut(id) { MutableStateFlow(ThreadFrame.Pending) } }
        requests[id] = Request(ns, key, moment, size)
        // A running load is reused. A finished or cancelled one is replaced, typically ending in a
        // memory or disk hit.
        if (jobs[id]?.isActive != true) {
            jobs[id] = scope.launch { load(ns, key, moment, size, out) }
        }
        return out
    }

    /** Ends interest in one frame: cancels its load and forgets its flow, request and hold. */
    fun cancel(key: VideoKey, moment: ThreadMoment, size: FrameSize) {
        val ns = namespace() ?: return
        val id = "$ns|${key.id}|${moment.cameraId}|${moment.streamId}|${moment.sourcePtsUs}|${size.name}"
        jobs.remove(id)?.cancel()
        synchronized(flows) { flows.remove(id) }
        requests.remove(id)
        synchronized(heldByRecording) { heldByRecording.remove(id) }
    }

    /** Fresh media for this video: requests that ended Unavailable are loaded again. */
    fun mediaArrived(key: VideoKey) {
        val entries = synchronized(flows) { flows.entries.toList() }
        for ((id, out) in entries) {
            // The delimiters keep one video id from matching a longer id that contains it.
            if (!id.contains("|${key.id}|")) continue
            // Only Unavailable requests retry. Pending and Ready flows are left alone.
            if (out.value != ThreadFrame.Unavailable) continue
            val req = requests[id] ?: continue
            out.value = ThreadFrame.Pending
            jobs.remove(id)?.cancel()
            jobs[id] = scope.launch { load(req.ns, req.key, req.moment, req.size, out) }
        }
    }

    /** A recording ended: drain whatever it parked. */
    fun recordingStopped() {
        // The drain runs on the scope's single IO worker, the same one that runs every load.
        scope.launch { drainHeld() }
    }

    private fun drainHeld() {
        // Snapshot and clear under the lock. Ids parked after this point wait for the next drain.
        val held = synchronized(heldByRecording) { heldByRecording.toList().also { heldByRecording.clear() } }
        for (id in held) {
            val out = synchronized(flows) { flows[id] } ?: continue // cancelled meanwhile
            val req = requests[id] ?: continue
            if (out.value != ThreadFrame.Pending) continue
            // Chain after an in-flight load instead of starting a second one beside it.
            val running = jobs[id]
            // Re-park the id, then drain again once the running load ends.
            if (running?.isActive == true) {
                synchronized(heldByRecording) { heldByRecording.add(id) }
                // The completion handler runs on whichever thread completes the job, so the drain
                // is relaunched onto the single worker.
                running.invokeOnCompletion { scope.launch { drainHeld() } }
            } else {
                jobs[id] = scope.launch { load(req.ns, req.key, req.moment, req.size, out) }
            }
        }
    }

    /** Drops every frame of namespace [ns], in memory and on disk. */
    fun purge(ns: String) {
        synchronized(flows) {
            flows.keys.filter { it.startsWith("$ns|") }.forEach {
                flows.remove(it)
                jobs.remove(it)?.cancel()
                requests.remove(it)
            }
        }
        // Cache names are hashes that don't expose the namespace, so the whole LRU is cleared.
        memory.evictAll()
        File(dir, nsDir(ns)).deleteRecursively()
    }

    /** Parks [id] as Pending until recording stops. */
    private fun holdForRecording(id: String, out: MutableStateFlow<ThreadFrame>) {
        out.value = ThreadFrame.Pending
        synchronized(heldByRecording) { heldByRecording += id }
        // Recording may already have stopped before the id was parked; drain now so it isn't stranded.
        if (!recordingActive()) recordingStopped()
    }

    private suspend fun load(ns: String, video: VideoKey, moment: ThreadMoment, size: FrameSize, out: MutableStateFlow<ThreadFrame>) {
        try {
            // This must match the id format used in resolve and cancel exactly.
            val id = "$ns|${video.id}|${moment.cameraId}|${moment.streamId}|${moment.sourcePtsUs}|${size.name}"
            val src = locate(video, moment)
            if (src == null) {
                android.util.Log.i(
                    "ThreadFrames",
                    "unavailable: no local source for camera=${moment.cameraId} stream=${moment.streamId} " +
                        "ptsUs=${moment.sourcePtsUs} size=${size.name}",
                )
                out.value = ThreadFrame.Unavailable; return
            }
            val name = cacheName(ns, video, moment, src.mediaVersion, size)
            val file = File(File(dir, nsDir(ns)), "$name.jpg")
            val ptsFile = File(file.path.removeSuffix(".jpg") + ".pts")
            memory.get(name)?.let { return publish(out, ThreadFrame.Ready(it, decodedPts(name, ptsFile))) }
            if (file.isFile) {
                // a failed disk decode falls through to a fresh one
                android.graphics.BitmapFactory.decodeFile(file.path)?.let {
                    file.setLastModified(System.currentTimeMillis()) // touch for LRU trimming
                    memory.put(name, it)
                    return publish(out, ThreadFrame.Ready(it, decodedPts(name, ptsFile)))
                }
            }
            // Memory and disk hits are still served while recording. Only a fresh decode is held
            // back.
            if (recordingActive()) return holdForRecording(id, out)
            // Decode under the lock, re-checking recording once it is held.
            val decoded = serial.withLock {
                // Check recording again here, because it may have started while this load waited
                // for the mutex.
                if (recordingActive()) null else decoder.decode(src.file, src.fileTimeUs, size.longEdgePx)
            }
            currentCoroutineContext().ensureActive()
            // A null decode is transient only while recording; otherwise the frame is unavailable.
            if (decoded == null) {
                if (recordingActive()) return holdForRecording(id, out)
                android.util.Log.i(
                    "ThreadFrames",
                    "unavailable: decode returned nothing for camera=${moment.cameraId} " +
                        "ptsUs=${moment.sourcePtsUs} size=${size.name}",
                )
                out.value = ThreadFrame.Unavailable; return
            }
            // Map the decoder's pts back onto the source timeline, clamped at 0.
            val (bitmap, pts0) = decoded
            // Maps the decoder's timestamp back onto the source timeline. For example, sourcePtsUs
            // 5_000_000, fileTimeUs 2_000_000 and pts0 2_033_000 give 5_033_000.
            val decodedPts = (moment.sourcePtsUs + ((pts0 ?: src.fileTimeUs) - src.fileTimeUs)).coerceAtLeast(0L)
            file.parentFile?.mkdirs()
            val tmp = java.io.File(file.path + ".part")
            tmp.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 82, it) }
            // Writing to ".part" and renaming means a reader never decodes a half-written JPEG. If
            // the rename fails, the frame still reaches memory and the flow.
            if (!tmp.renameTo(file)) tmp.delete()
            runCatching { ptsFile.writeText(decodedPts.toString()) }
            synchronized(decodedPtsByName) { decodedPtsByName[name] = decodedPts }
            memory.put(name, bitmap)
            trim()
            publish(out, ThreadFrame.Ready(bitmap, decodedPts))
        } catch (c: CancellationException) {
            // Rethrowing lets the coroutine finish as cancelled. The flow drops back to Pending,
            // not Unavailable, so mediaArrived skips it.
            out.value = ThreadFrame.Pending // withdraws cleanly; the next resolve starts fresh
            throw c
        } catch (_: Exception) {
            // Any other failure ends as Unavailable, which a later mediaArrived for this video
            // retries.
            out.value = ThreadFrame.Unavailable
        }
    }

    // Every Ready bitmap is pinned by its StateFlow even after the LRU drops it, so the LRU size
    // alone under-counts the heap. Before publishing a new one, release unsubscribed flows and
    // shrink the LRU so the bitmaps held stay within the memory budget.
    private fun publish(out: MutableStateFlow<ThreadFrame>, ready: ThreadFrame.Ready) {
        // makeRoom iterates the flows map, so it runs under the same lock as resolve and cancel.
        synchronized(flows) {
            makeRoom(out, ready.bitmap)
            out.value = ready
        }
    }

    /**
     * Bitmaps are compared by instance, so the same bitmap held by the LRU and by a flow is
     * counted once.
     */
    private fun lruSet(): MutableSet<Bitmap> =
        Collections.newSetFromMap(java.util.IdentityHashMap<Bitmap, Boolean>()).also { it.addAll(memory.snapshot().values) }

    /** LRU bytes plus bitmaps pinned only by other flows, plus the incoming one. */
    private fun heldTotal(incoming: Bitmap, target: MutableStateFlow<ThreadFrame>, lru: Set<Bitmap>): Long {
        val pinned = Collections.newSetFromMap(java.util.IdentityHashMap<Bitmap, Boolean>())
        flows.forEach { (_, f) -> if (f != target) (f.value as? ThreadFrame.Ready)?.bitmap?.let { b -> if (!lru.contains(b)) pinned.add(b) } }
        if (!lru.contains(incoming)) pinned.add(incoming)
        // For example, with 6 MB in the LRU, 1 MB pinned only by other flows and a 2 MB incoming
        // bitmap outside the LRU, the total is 9 MB, which is over the 8 MB default budget.
        return memory.size().toLong() + pinned.sumOf { it.byteCount.toLong() }
    }

    /** While over budget, downgrade unsubscribed flows whose bitmap the LRU no longer holds. */
    private fun releaseOthers(target: MutableStateFlow<ThreadFrame>, incoming: Bitmap, lru: Set<Bitmap>) {
        var total = heldTotal(incoming, target, lru)
        flows.entries.toList().forEach { (id, f) ->
            if (total <= heldBudget) return
            // A flow with subscribers keeps its bitmap even when that leaves the total over
            // budget.
            if (f === target || f.subscriptionCount.value > 0) return@forEach
            val r = f.value as? ThreadFrame.Ready ?: return@forEach
            if (lru.contains(r.bitmap) || r.bitmap === incoming) return@forEach
            total -= r.bitmap.byteCount
            // The job is removed without cancelling, so the next resolve of this id finds no
            // active job and starts a fresh load.
            f.value = ThreadFrame.Pending; jobs.remove(id)
        }
    }

    private fun makeRoom(target: MutableStateFlow<ThreadFrame>, incoming: Bitmap) {
        releaseOthers(target, incoming, lruSet())
        // Take a new LRU snapshot, because the release above may have changed which bitmaps stand
        // outside it.
        if (heldTotal(incoming, target, lruSet()) > heldBudget) {
            // Still over budget: shrink the LRU to what the flow-pinned bitmaps leave, then
            // release whatever that freed.
            val lru = lruSet()
            val pinnedOthers = flows.values.filter { it !== target }.mapNotNull { (it.value as? ThreadFrame.Ready)?.bitmap }
            val needed = (pinnedOthers + incoming).filter { !lru.contains(it) }
                .distinctBy { System.identityHashCode(it) }.sumOf { it.byteCount.toLong() }
            // For example, with an 8 MB budget and 3 MB needed outside the LRU, the LRU is trimmed
            // to 5 MB. The result is never negative.
            memory.trimToSize((heldBudget - needed).coerceAtLeast(0).toInt())
            releaseOthers(target, incoming, lruSet())
        }
    }

    /**
     * Returns -1 when no pts is known.
     */
    private fun decodedPts(name: String, ptsFile: File): Long {
        synchronized(decodedPtsByName) { decodedPtsByName[name] }?.let { return it }
        return runCatching { ptsFile.readText().trim().toLong() }.getOrNull()?.also { v ->
            synchronized(decodedPtsByName) { decodedPtsByName[name] = v }
        } ?: -1L // a missing or unparseable sidecar must not fail an otherwise-present frame
    }

    internal fun trim() {
        val files = dir.walkTopDown().filter { it.isFile && it.name.endsWith(".jpg") }.toMutableList()
        var size = files.sumOf { it.length() }
        if (size <= maxDiskBytes) return
        // Only ".jpg" lengths count toward maxDiskBytes. Sidecars are deleted alongside them.
        files.sortBy { it.lastModified() } // oldest first (touched on every disk hit)
        for (f in files) {
            if (size <= maxDiskBytes) break
            size -= f.length(); f.delete(); File(f.path.removeSuffix(".jpg") + ".pts").delete()
        }
    }

    private data class Request(val ns: String, val key: VideoKey, val moment: ThreadMoment, val size: FrameSize)

    companion object {
        /**
         * Version of the frame extraction; part of every cache name, so bumping it leaves files of
         * older versions unreachable.
         */
        const val EXTRACTION_VERSION = 3
        const val MAX_FLOWS = 96
        const val MAX_MEMORY_BYTES = 8 * 1024 * 1024
        const val MAX_DISK_BYTES = 32L * 1024 * 1024

        /** A directory per namespace, so purging is a whole-directory delete. */
        fun nsDir(ns: String) = sha(ns).take(16)

        /**
         * Fields are joined with NUL so that adjacent values cannot run together into the same
         * input. A new mediaVersion or EXTRACTION_VERSION yields a new name and so misses the old
         * cache.
         */
        fun cacheName(ns: String, key: VideoKey, m: ThreadMoment, mediaVersion: String, size: FrameSize): String =
            sha(listOf(ns, key.id, m.cameraId, m.streamId, mediaVersion, m.sourcePtsUs.toString(), EXTRACTION_VERSION.toString(), size.name).joinToString("\u0000"))

        private fun sha(value: String): String =
            java.security.MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
