/*
 * Finds a cover image for a demo stream entry by trying a saved local copy first, then a poster
 * from an optional remote store, and finally a frame cut from the stream's first video parts.
 * Poster requests go into a shared map keyed by entry id, so concurrent callers for one id await
 * the same deferred. Pending requests are fetched in batches of up to 48, one batch at a time.
 * Frame making runs under its own lock, writes a defragmented clip, has the thumbnailer extract a
 * JPEG, and then tries to upload it as a poster.
 */
package video.pose.app.album.demos

import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import video.pose.app.album.AlbumThumbnailer
import video.pose.app.album.RunPosterImages
import video.pose.app.album.RunPosterKey
import video.pose.app.album.RunPostersRemote
import video.pose.app.media.HttpReplayManifest
import video.pose.core.media.Mp4Defragmenter
import video.pose.core.media.OriginalTickTime
import video.pose.core.media.ReplayPart
import video.pose.core.media.ReplaySegment
import video.pose.core.media.TrackKind

/** Demo stream covers: local lead frame first, exact poster second, segment frame last. */
class DemoThumbnails(
    internal val root: File,
    private val copies: DemoCopies,
    private val manifest: DemoManifestSource,
    private val readers: DemoAssetReaderFactory,
    private val thumbnailer: AlbumThumbnailer,
    private val allowed: () -> Boolean,
    private val posters: RunPostersRemote? = null,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Serializes frame making so that two callers cannot both build the same picture.
     */
    private val lane = Mutex()
    /**
     * Serializes poster file writes so that the existence check and the rename in keep cannot
     * interleave.
     */
    private val posterLane = Mutex()
    /**
     * Pending poster asks by id, in insertion order, each holding the entry and the one deferred
     * that every caller for that id awaits. It is only touched inside synchronized(wanted).
     */
    private val wanted = LinkedHashMap<String, Pair<DemoEntry.Published, CompletableDeferred<File?>>>()
    /**
     * Lets only one poster batch be built and fetched at a time.
     */
    private val batchLane = Mutex()

    // Ids with no remote poster, mapped to the time until which they are skipped.
    internal val none = ConcurrentHashMap<String, Long>()

    /**
     * Local lookup only, with no network or frame work.
     */
    suspend fun cached(entry: DemoEntry.Published): File? = withContext(io) { held(entry) }

    /**
     * Checks local files and the remote poster, but never makes a frame.
     */
    suspend fun cover(entry: DemoEntry.Published): File? = withContext(io) {
        held(entry) ?: poster(entry)
    }

    suspend fun prefetch(entries: List<DemoEntry.Published>): Set<String> =
        withContext(io) { prefetchBody(entries) }

    /** Fresh frame: saved local only, then exact poster, then segment work. */
    suspend fun picture(entry: DemoEntry.Published): File? = withContext(io) {
        held(entry)?.let { return@withContext it }
        poster(entry)?.let { return@withContext it }
        // This gate covers only frame making, since the poster lookup above has already run.
        if (!allowed()) return@withContext miss(entry, "not_allowed")
        lane.withLock {
            // Checked again because another caller holding the lane may have made the file while
            // this one waited.
            held(entry)?.let { return@withContext it }
            val made = make(entry) ?: return@withContext null
            share(entry, made)
            made
        }
    }

    private suspend fun share(entry: DemoEntry.Published, picture: File) {
        val remote = posters ?: return
        val bytes = runCatching { RunPosterImages.encode(picture) }.getOrNull()
            ?: return
        // Encodings that are empty or larger than 64 KiB are not uploaded.
        if (bytes.size !in 1..65_536) return
        // Upload failures are dropped, and the caller still gets the local picture.
        runCatching {
            remote.put(
                RunPosterKey(entry.cameraId, entry.id, "demo"),
                bytes,
            )
        }
    }

    private suspend fun poster(entry: DemoEntry.Published): File? {
        if (posters == null || !DemoIds.demo(entry.id)) return null
        val asked = ask(entry)
        // Returns only after this ask is completed, so the await below does not suspend for long.
        serveUntil(listOf(entry.id to asked))
        return asked.await()
    }

    internal fun ask(entry: DemoEntry.Published): CompletableDeferred<File?> =
        synchronized(wanted) {
            // A second caller for the same id gets the existing deferred, so one fetch answers
            // both.
            wanted
                .getOrPut(entry.id) { entry to CompletableDeferred<File?>() }
                .second
        }

    /** Sends poster batches of up to 48 until every ask is answered; other pending asks ride along. */
    internal suspend fun serveUntil(
        asks: List<Pair<String, CompletableDeferred<File?>>>,
    ) {
        val remote = posters
        if (remote == null) {
            // With no remote store, every ask is answered null at once.
            asks.forEach { (_, answer) -> answer.complete(null) }
            return
        }
        // Loops because a batch sent by another lock holder may not include these asks.
        while (!asks.all { (_, answer) -> answer.isCompleted }) {
            batchLane.withLock {
                // Checked again after taking the lock, since the previous holder's batch may have
                // answered everything.
                if (asks.all { (_, answer) -> answer.isCompleted }) return@withLock
                val batch = synchronized(wanted) {
                    // This caller's own asks come first, then every other pending ask,
                    // deduplicated by id. For example, with 3 own asks and 100 pending, the batch
                    // holds those 3 plus 45 others.
                    val ready = asks.mapNotNull { (id, _) ->
                        wanted[id]?.let { id to it }
                    } + wanted.map { (id, rows) -> id to rows }
                    ready.distinctBy { it.first }.take(48)
                }
                if (batch.isNotEmpty()) {
                    // Runs to the end even if this caller is cancelled, because other callers may
                    // be awaiting the rows in the batch.
                    withContext(NonCancellable) { send(remote, batch) }
                }
            }
        }
    }

    private suspend fun send(
        remote: RunPostersRemote,
        batch: List<Pair<String, Pair<DemoEntry.Published, CompletableDeferred<File?>>>>,
    ) {
        val keys = batch.associate { (_, row) ->
            row.first.id to RunPosterKey(row.first.cameraId, row.first.id, "demo")
        }
        val answered = remote.fetch(keys.values.toList())
        batch.forEach { (id, row) ->
            val poster = answered[keys.getValue(id)]?.bytes
            val file = poster?.let { keep(row.first, it) }
            // An id is marked as having no poster only when the response held at least some
            // answers; an empty response marks nothing. A failed keep also marks the id.
            if (file == null && answered.isNotEmpty()) {
                none[id] = System.currentTimeMillis() + NONE_MS
            }
            // The identity check keeps a newer row for the same id from being removed; the
            // deferred is completed either way.
            synchronized(wanted) { if (wanted[id] === row) wanted -= id }
            row.second.complete(file)
        }
    }

    private suspend fun keep(
        entry: DemoEntry.Published,
        bytes: ByteArray,
    ): File? {
        val out = File(root, "${entry.id}.jpg")
        val temporary = File(root, "${entry.id}.poster.tmp")
        return posterLane.withLock {
            try {
                root.mkdirs()
                // An existing picture is kept and not overwritten.
                if (out.isFile) return@withLock out
                temporary.writeBytes(bytes)
                // Writing to a temporary file and renaming means out never holds partial bytes; a
                // failed rename yields null.
                if (temporary.renameTo(out)) out else null
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                null
            } finally {
                // After a successful rename the temporary file is already gone, so this only
                // cleans up failures.
                temporary.delete()
            }
        }
    }

    /**
     * Always returns null, so callers can write return miss(...); the log keeps only the first 8
     * characters of the id.
     */
    private fun miss(entry: DemoEntry.Published, why: String): File? {
        runCatching {
            Log.i("PoseDemoPicture", "demo=${entry.id.take(8)} miss=$why")
        }
        return null
    }

    internal suspend fun held(entry: DemoEntry.Published): File? {
        if (!DemoIds.demo(entry.id)) return null
        val row = copies.status(entry.id)
        // An offline copy's picture wins; otherwise a JPEG saved in root is used.
        if (row?.copyStatus == DemoCopyStatus.OFFLINE) {
            copies.picture(row)?.let { return it }
        }
        val out = File(root, "${entry.id}.jpg")
        return out.takeIf { it.isFile }
    }

    private suspend fun make(entry: DemoEntry.Published): File? {
        val answer = manifest.page(entry.id, null, allowed)
        // When the result is not a page, the miss reason is the failure reason or the result's
        // class name.
        val page = (answer as? DemoManifestResult.Page)?.page
            ?: return miss(entry, "manifest_" +
                ((answer as? DemoManifestResult.Failed)?.reason
                    ?: answer::class.simpleName))
        if (page.run.owner != entry.cameraId) return miss(entry, "owner")
        // The earliest segment by ordinal must belong to this entry's stream.
        val segment = page.segments.minByOrNull(ReplaySegment::ordinal)
            ?.takeIf { it.streamId == entry.streamId }
            ?: return miss(entry, "segment")
        val track = segment.tracks
            .firstOrNull { it.kind == TrackKind.VIDEO }
            ?: return miss(entry, "no_video")
        val parts = segment.parts
            .filter { it.trackId == track.trackId }
            .sortedBy { it.seq }
        // Window start relative to the video track's stream base.
        val base = parts.firstOrNull()
            ?.let { DemoManifestFetcher.streamBaseUs(it, track.timescale) } ?: 0L
        // For example, a segment fromUs of 5_000_000 with a base of 2_000_000 gives a window start
        // of 3_000_000.
        val fromUs = segment.fromUs - base
        val lead = leadParts(parts, track.timescale, fromUs)
            ?: return miss(entry, "parts")
        if (lead.isEmpty()) return miss(entry, "no_parts")
        val reader = try {
            readers.open(entry.id, entry.cameraId, allowed)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            null
        } ?: return miss(entry, "reader")
        root.mkdirs()
        // Pruning runs before new files are written into root.
        prune()
        val clip = File(root, "${entry.id}.mp4.tmp")
        val jpg = File(root, "${entry.id}.jpg.tmp")
        val out = File(root, "${entry.id}.jpg")
        return try {
            val init = reader.read(track.init) ?: return miss(entry, "read_init")
            // Any unreadable part aborts the build; the finally block still closes the reader and
            // deletes the temporary files.
            val loaded = lead.map { reader.read(it.asset) ?: return miss(entry, "read_part") }
            // Checked again because reading the parts may have taken a while.
            if (!allowed()) return miss(entry, "not_allowed")
            clip.outputStream().use { file ->
                Mp4Defragmenter.write(
                    Mp4Defragmenter.Input(
                        init,
                        loaded.map { bytes -> { bytes } },
                        null,
                        emptyList(),
                        0L,
                        1_152_921_504_606_846_975L,
                    ),
                ) { chunk, offset, size -> file.write(chunk, offset, size) }
            }
            val first = OriginalTickTime.us(lead.first().decodeStartTicks, track.timescale)
            // Seek offset inside the clip, clamped at zero. For example, a fromUs of 3_000_000 and
            // a first part starting at 1_000_000 gives 2_000_000.
            val at = (fromUs - first).coerceAtLeast(0L)
            // A failed extraction or a failed rename both report a frame miss.
            if (!thumbnailer.make(clip, at, jpg) || !jpg.renameTo(out)) {
                miss(entry, "frame")
            } else {
                out
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            miss(entry, "error_${cause::class.java.simpleName}")
        } finally {
            // Only out survives; the clip and the temporary JPEG are always removed.
            runCatching { reader.close() }
            clip.delete()
            jpg.delete()
        }
    }

    private fun prune() {
        val files = root.listFiles { file -> file.name.endsWith(".jpg") } ?: return
        // At 2_000 or more JPEGs, the oldest half by modification time is deleted, so 2_000 files
        // drop to 1_000.
        if (files.size < MAX_FILES) return
        files.sortedBy { it.lastModified() }.take(files.size / 2).forEach(File::delete)
    }

    companion object {
        const val MAX_FILES = 2_000
        const val MAX_PARTS = 4
        const val MAX_PREFETCH = 480
        private const val NONE_MS = 15 * 60_000L

        val MANIFEST_LANE = HttpReplayManifest.Lane("pose-demo-pictures")

        /** Contiguous parts from seq 1 up to the one covering [windowFromUs], or null if that takes too many. */
        internal fun leadParts(listed: List<ReplayPart>, timescale: Long, windowFromUs: Long): List<ReplayPart>? {
            val needed = ArrayList<ReplayPart>()
            for (part in listed) {
                // The parts must start at seq 1 and each must follow the previous one; any gap
                // gives null.
                if (needed.isEmpty() && part.seq != 1L ||
                    needed.isNotEmpty() && !needed.last().follows(part)
                ) {
                    return null
                }
                needed += part
                // Stops at the first part that ends after the window start, because that part
                // covers it.
                if (OriginalTickTime.us(part.decodeStartTicks + part.durationTicks, timescale) > windowFromUs) {
                    break
                }
                // Reached only when the window start is still ahead. With 2 s parts and a 10 s
                // window, the fourth part ends at 8 s, so the result is null; with 3 s parts, the
                // fourth ends at 12 s and breaks first, giving 4 parts.
                if (needed.size >= MAX_PARTS) return null
            }
            // If the list runs out before the window start, the parts collected so far are
            // returned, which may be none.
            return needed
        }
    }
}
