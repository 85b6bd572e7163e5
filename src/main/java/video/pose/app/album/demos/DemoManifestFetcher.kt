/*
 * Lists a published demo's manifest pages, merges their segments by ordinal, and then either
 * builds a playback spec or stages the demo's files into a directory. Both `stream` and `fetch`
 * decode the published metadata and run `listing`, which checks every page with `merge` and
 * applies the limits once all pages are in. `stream` checks each track's part chain and computes
 * presentation windows without writing files. `fetch` stages each segment's init and part assets
 * through `stageAsset` and `stageParts`, reusing a cache keyed by sha256 beside the target
 * directory. The `admit` callback is checked throughout, and a refusal makes the call fail as
 * "stale".
 */
package video.pose.app.album.demos

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import video.pose.core.media.Mp4Defragmenter
import video.pose.core.media.OriginalTickTime
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayPart
import video.pose.core.media.ReplaySegment
import video.pose.core.media.ReplayTrack
import video.pose.core.media.TrackKind

/**
 * Fetches a published demo through its paged read manifests, either staging
 * its parts on disk or preparing a [DemoStreamSpec] for playback without
 * staging.
 */
class DemoManifestFetcher(
    private val source: DemoManifestSource,
    /** Opens the reader that fetches asset bytes for an attempt. */
    val readers: DemoAssetReaderFactory,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : DemoAssetFetcher {

    /**
     * Result of `listing`: Ok carries the merged accumulators, Tombstone passes through the
     * source's tombstone, and Failed carries a short reason such as "pages", "identity", "cursor",
     * "empty", "stream" or "budget", or a reason returned by `merge`.
     */
    internal sealed interface Listed {
        /**
         * Ordinals keep the order in which they were first seen across pages, so both callers sort
         * by ordinal before they use them.
         */
        class Ok(val merged: LinkedHashMap<Int, Merged>) : Listed

        data object Tombstone : Listed

        class Failed(val reason: String) : Listed
    }

    /**
     * Walks one publication's manifest pages into a single merge keyed by
     * segment ordinal, checking the owner, cursor progress, the opening
     * stream and the part and byte budgets. `admit` is checked before every
     * page request.
     */
    internal suspend fun listing(
        demoId: String,
        frozen: DemoEntry.Published,
        admit: () -> Boolean,
    ): Listed {
        val merged = LinkedHashMap<Int, Merged>()
        // A null cursor asks the source for the first page.
        var after: String? = null
        // Holds every cursor already followed, so a page that points back to an earlier one is
        // caught.
        val cursors = HashSet<String>()
        var pages = 0
        while (true) {
            // Checked before each page request, so a refusal in the middle of the walk stops it
            // with "stale".
            if (!admit()) return Listed.Failed("stale")
            when (val result = source.page(demoId, after, admit)) {
                DemoManifestResult.Tombstone -> return Listed.Tombstone
                is DemoManifestResult.Failed -> return Listed.Failed(result.reason)
                is DemoManifestResult.Page -> {
                    val current = result.page
                    pages += 1
                    // The page is counted before it is checked, so 64 pages pass and a 65th fails
                    // with "pages".
                    if (pages > MAX_PAGES) return Listed.Failed("pages")
                    // Every page must name the frozen camera as owner, not only the first page.
                    if (current.run.owner != frozen.cameraId) return Listed.Failed("identity")
                    var fresh = 0
                    for (segment in current.segments) {
                        // A segment split over several pages shares one accumulator under its
                        // ordinal.
                        val held = merged.getOrPut(segment.ordinal) { Merged(segment.ordinal) }
                        val before = held.count
                        // Any refusal from `merge` ends the whole listing, and the partly merged
                        // map is thrown away.
                        val verdict = merge(held, segment)
                        if (verdict != "ok") return Listed.Failed(verdict)
                        // Counts only parts that are new; matching parts sent again add nothing.
                        fresh += held.count - before
                    }
                    after = current.next
                    // A repeated cursor or a page adding no parts would loop forever.
                    if (after != null && (!cursors.add(after) || fresh == 0)) {
                        return Listed.Failed("cursor")
                    }
                    // The last page has no next cursor, so the no-progress check does not apply to
                    // it.
                    if (after == null) break
                }
            }
        }
        // Limits cover all segments together: at most 8192 parts and at most 4 GiB of part bytes.
        val budget: (Collection<Merged>) -> Boolean = { all ->
            all.sumOf { it.count } <= MAX_PARTS &&
                all.sumOf { it.bytes } <= MAX_BYTES
        }
        // Checks run in order: an empty merge, then the stream of the lowest ordinal against the
        // frozen stream, then the budget.
        return if (merged.isEmpty()) Listed.Failed("empty")
        else if (merged.values.minByOrNull { it.ordinal }?.streamId != frozen.streamId) {
            Listed.Failed("stream")
        } else if (!budget(merged.values)) {
            Listed.Failed("budget")
        } else Listed.Ok(merged)
    }

    /**
     * Builds a playback spec from the manifest without staging anything, and returns null on any
     * failure instead of a reason.
     */
    override suspend fun stream(
        demoId: String,
        metadataJson: String,
        admit: () -> Boolean,
    ): DemoStreamSpec? = withContext(ioDispatcher) {
        // A track's parts ordered by seq, or null unless they run 1, 2, 3… without a gap.
        fun partsOf(segment: Merged, track: ReplayTrack): List<ReplayPart>? {
            val bySeq = segment.parts[track.trackId] ?: return null
            val seqs = bySeq.keys.sorted()
            // Example: seqs [1, 2, 4] fail at index 2, and seqs [2, 3] fail because they don't
            // start at 1.
            if (seqs.isEmpty() || seqs.first() != 1L) return null
            for (index in seqs.indices) {
                if (index > 0 && seqs[index] != seqs[index - 1] + 1) return null
            }
            return seqs.map { bySeq.getValue(it) }
        }

        val frozen = runCatching { DemoJson.decodePublished(metadataJson) }.getOrNull()
            ?: return@withContext null
        // Tombstone and Failed both become null here.
        val merged = (listing(demoId, frozen, admit) as? Listed.Ok)?.merged
            ?: return@withContext null
        // A missing video track, a broken part chain or an unpresentable
        // window yields null instead of a spec.
        val segments = ArrayList<DemoStreamSegment>()
        for (segment in merged.values.sortedBy { it.ordinal }) {
            // The first track of each kind, in insertion order, is used, and any other track of
            // the same kind is ignored.
            val video = segment.tracks.values
                .firstOrNull { it.kind == TrackKind.VIDEO } ?: return@withContext null
            val audio = segment.tracks.values.firstOrNull { it.kind == TrackKind.AUDIO }
            val videoParts = partsOf(segment, video) ?: return@withContext null
            // Audio is optional, but an audio track that is present must have a complete chain.
            val audioParts = if (audio != null) {
                partsOf(segment, audio) ?: return@withContext null
            } else emptyList()
            val first = videoParts.first()
            // Moves the segment window into stream-local time. Example: firstSampleUs 10_000_000
            // with a decode start worth 1_000_000 µs gives base 9_000_000, so fromUs 9_500_000
            // becomes offset 500_000.
            val base = streamBaseUs(first, video.timescale)
            val offset = segment.fromUs - base
            val toLocal = segment.toUs - base
            // Any exception from `presentedUs` turns the whole spec into null.
            val presented = runCatching {
                Mp4Defragmenter.presentedUs(
                    offset, toLocal, first.decodeStartTicks,
                    videoParts.sumOf { it.durationTicks }, video.timescale,
                )
            }.getOrNull() ?: return@withContext null
            val editStart = Mp4Defragmenter.editStartTicks(
                offset, first.decodeStartTicks, video.timescale,
            )
            segments += DemoStreamSegment(
                streamId = segment.streamId ?: frozen.streamId,
                video = video,
                videoParts = videoParts,
                audio = audio?.takeIf { audioParts.isNotEmpty() },
                audioParts = audioParts,
                startTicks = editStart,
                presentedUs = presented,
            )
        }
        // The reader is opened only after every segment has passed its checks. Cancellation is
        // rethrown so the coroutine stays cancellable, and any other exception becomes null.
        val reader = try {
            readers.open(demoId, frozen.cameraId, admit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        } ?: return@withContext null
        // The reader is handed to the spec and is not closed here.
        DemoStreamSpec(segments = segments, reader = reader)
    }

    /**
     * Same as the full `fetch`, with progress updates ignored.
     */
    override suspend fun fetch(
        demoId: String,
        metadataJson: String,
        targetDir: File,
        admit: () -> Boolean,
    ): DemoAssetFetcher.Result = fetch(demoId, metadataJson, targetDir, admit) { }

    /**
     * Stages every segment's init and part assets into the stage, then publishes a ReplayDirectory
     * that lists them.
     */
    override suspend fun fetch(
        demoId: String,
        metadataJson: String,
        targetDir: File,
        admit: () -> Boolean,
        progress: (Int) -> Unit,
    ): DemoAssetFetcher.Result = withContext(ioDispatcher) {
        val stage = Mp4DirectoryStage(targetDir)
        val frozen = runCatching { DemoJson.decodePublished(metadataJson) }
            .getOrElse { return@withContext fail(stage.staging, "metadata") }
        // The reader is opened before listing, and a null reader fails with "reader".
        val reader = readers.open(demoId, frozen.cameraId, admit)
            ?: return@withContext fail(stage.staging, "reader")
        // The finally block runs on every exit, early returns included, so the reader is always
        // closed and unpublished staging is removed.
        try {
            val merged = when (val listed = listing(demoId, frozen, admit)) {
                is Listed.Tombstone -> return@withContext DemoAssetFetcher.Result.Tombstoned
                is Listed.Failed -> return@withContext fail(stage.staging, listed.reason)
                is Listed.Ok -> listed.merged
            }

            // The cache is a "parts" directory next to targetDir, and it is null when targetDir
            // has no parent, so parts are then read and written directly.
            val cache = partsCache(targetDir)
            val ordered = merged.values.sortedBy { it.ordinal }
            val segments = ArrayList<ReplayDirectorySegment>(ordered.size)
            // Parts of one track are staged concurrently, so the count is shared; progress is a percent.
            val staged = AtomicInteger()
            // Counts the parts of all segments and tracks, and is at least 1 so the division never
            // hits zero. Example: with 40 parts, the 10th staged part reports 25. Init assets are
            // staged without the callback, so they don't count.
            val total = merged.values.sumOf { it.count }.coerceAtLeast(1)
            for (segment in ordered) {
                // Staging needs an explicit stream id for each segment, with no fallback as in
                // `stream`.
                val line = segment.streamId ?: return@withContext fail(stage.staging, "stream")
                val videoTrack = segment.tracks.values
                    .firstOrNull { it.kind == TrackKind.VIDEO }
                    ?: return@withContext fail(stage.staging, "video-missing")
                val audioTrack = segment.tracks.values
                    .firstOrNull { it.kind == TrackKind.AUDIO }
                // The reader verifies a track's init before its parts.
                val videoInit = stageAsset(stage.staging, "init", reader, videoTrack.init, admit)
                    ?: return@withContext fail(stage.staging, readReason(reader, "video"))
                // When the reader recorded a failure, its reason replaces the structural one.
                val video = stageParts(
                    stage.staging, segment, videoTrack, reader, admit,
                    { progress(staged.incrementAndGet() * 100 / total) }, cache,
                ) ?: return@withContext fail(stage.staging, readReason(reader, "video"))
                val audioInit = audioTrack?.let {
                    stageAsset(stage.staging, "init", reader, it.init, admit)
                        ?: return@withContext fail(stage.staging, readReason(reader, "audio"))
                }
                val audio = if (audioTrack != null) {
                    stageParts(
                        stage.staging, segment, audioTrack, reader, admit,
                        { progress(staged.incrementAndGet() * 100 / total) }, cache,
                    ) ?: return@withContext fail(stage.staging, readReason(reader, "audio"))
                } else null
                segments += ReplayDirectorySegment(
                    video,
                    audio,
                    streamId = line,
                    videoInit, audioInit, segment.fromUs, segment.toUs,
                )
            }
            // The published result is the value of the whole call.
            stage.publish(ReplayDirectory(segments))
        } catch (stale: StaleAdmit) {
            fail(stage.staging, "stale")
        } finally {
            stage.deleteStagingIfNotPublished()
            // An error while closing is ignored so it cannot hide the result.
            runCatching { reader.close() }
        }
    }

    /**
     * Folds one page's segment into its accumulator. Returns "ok", or the
     * reason the page is refused: "window" without an end, "conflict" when
     * it disagrees with what is held, "gap" when a part doesn't continue
     * its track's chain.
     */
    private fun merge(held: Merged, segment: ReplaySegment): String {
        // A segment without an end fails with "window" before anything is held.
        val toUs = segment.toUs ?: return "window"
        // A non-null streamId marks that this ordinal was already filled by an earlier page, so
        // the window must match exactly.
        if (held.streamId != null) {
            if (held.streamId != segment.streamId || held.fromUs != segment.fromUs) {
                return "conflict"
            }
            if (held.toUs != toUs) return "conflict"
        } else {
            held.streamId = segment.streamId
            held.fromUs = segment.fromUs
            held.toUs = toUs
        }
        // Tracks are matched by trackId, and one sent again must match in init original, kind and
        // timescale.
        for (track in segment.tracks) {
            val known = held.tracks[track.trackId]
            if (known != null) {
                if (known.init.sameOriginal(track.init) && known.kind == track.kind &&
                    known.timescale == track.timescale
                ) continue
                return "conflict"
            }
            held.tracks[track.trackId] = track
        }
        for (part in segment.parts) {
            // Parts are held per track and then per seq.
            val bySeq = held.parts.getOrPut(part.trackId) { LinkedHashMap() }
            val known = bySeq[part.seq]
            if (known != null) {
                if (known.asset.sameOriginal(part.asset) &&
                    known.decodeStartTicks == part.decodeStartTicks &&
                    known.durationTicks == part.durationTicks
                ) continue
                return "conflict"
            }
            // After the first part of a track, each new seq needs its predecessor already held.
            // Example: with {5} held, seq 6 is added, but seq 3 fails with "gap".
            if (bySeq.isNotEmpty() && bySeq[part.seq - 1L] == null) return "gap"
            // The predecessor's `follows` must also accept the new part.
            if (bySeq.isNotEmpty() && !bySeq.getValue(part.seq - 1L).follows(part)) return "gap"
            bySeq[part.seq] = part
            // Count and bytes grow only for parts that are new, which `listing` relies on to
            // detect progress.
            held.count += 1
            held.bytes += part.asset.sizeBytes
        }
        return "ok"
    }

    /**
     * Stages one asset under [staging]. A part already in [cache] is hard
     * linked and checked against its size and sha256; otherwise it is read,
     * kept in the cache through a temporary file and linked, falling back to
     * a plain copy. Null when the reader has no bytes.
     */
    internal suspend fun stageAsset(
        staging: File,
        name: String,
        reader: DemoAssetReader,
        asset: ReplayAsset,
        admit: () -> Boolean,
        staged: (ReplayAsset) -> Unit = {},
        cache: File? = null,
    ): File? {
        // Refusal throws instead of returning null, so `fetch` can tell "stale" apart from a read
        // failure.
        if (!admit()) throw StaleAdmit()
        // The name joins the kind, track, seq ("init" for init assets) and the hash of the asset
        // id.
        val file = File(
            staging,
            "$name-${asset.trackId}-${asset.seq ?: "init"}-${asset.assetId.hashCode()}",
        )
        // Cache entries are named by sha256, and init assets are never cached.
        val kept = if (asset.isInit || cache == null) null else File(cache, asset.sha256Hex)
        // The link fails when the cache file is absent or the link can't be made, and the code
        // then falls through to reading.
        if (kept != null && link(kept, file)) {
            val valid = runCatching {
                file.length() == asset.sizeBytes && sha256Hex(file) == asset.sha256Hex
            }.getOrDefault(false)
            if (valid) {
                staged(asset)
                return file
            }
            file.delete()
            // Drop a cached copy that no longer matches so it is refetched.
            runCatching {
                // The cached copy is deleted only if it fails the check itself, not only because
                // the link did.
                if (kept.length() != asset.sizeBytes || sha256Hex(kept) != asset.sha256Hex) {
                    kept.delete()
                }
            }
        }
        val bytes = reader.read(asset) ?: return null
        // Checks for cancellation after a read that may be long, before anything is written.
        coroutineContext.ensureActive()
        if (kept != null) {
            val keptDir = checkNotNull(kept.parentFile)
            // A unique temporary name keeps concurrent writers of the same hash from colliding
            // before the rename.
            val temporary = File(keptDir, "${asset.sha256Hex}.tmp-${UUID.randomUUID()}")
            val published = runCatching {
                keptDir.mkdirs()
                FileOutputStream(temporary).use { stream ->
                    stream.write(bytes)
                    // The bytes are synced before the rename, so the cache never exposes a partly
                    // written file under its final name.
                    stream.fd.sync()
                }
                // A refusal here does not throw: nothing is published to the cache and the bytes
                // are written straight into staging below.
                admit() && temporary.renameTo(kept)
            }.getOrDefault(false)
            if (!published) temporary.delete()
            // If the link fails or the size is wrong, the staged file is removed and written
            // plainly.
            if (published && link(kept, file) && file.length() == asset.sizeBytes) {
                staged(asset)
                return file
            }
            file.delete()
        }
        // Plain write without a hash check.
        FileOutputStream(file).use { it.write(bytes) }
        staged(asset)
        return file
    }

    /**
     * False when the cache entry isn't a regular file or `createLink` throws, for example because
     * the target already exists.
     */
    private fun link(kept: File, target: File): Boolean = runCatching {
        if (!kept.isFile) return false
        Files.createLink(target.toPath(), kept.toPath())
        true
    }.getOrDefault(false)

    /**
     * Stages one track's parts under [staging], [STAGE_PARALLEL] at a time.
     * Null when the track has no parts, its seqs don't run 1, 2, 3… without
     * a gap, or a part can't be read.
     */
    internal suspend fun stageParts(
        staging: File,
        segment: Merged,
        track: ReplayTrack,
        reader: DemoAssetReader,
        admit: () -> Boolean,
        staged: (ReplayAsset) -> Unit = {},
        cache: File? = null,
    ): List<Pair<ReplayPart, File>>? {
        // The same chain rule as `partsOf` in `stream`, applied before anything is read.
        val bySeq = segment.parts[track.trackId]
            ?: return null
        if (bySeq.isEmpty()) return null
        val seqs = bySeq.keys.sorted()
        if (seqs.first() != 1L) return null
        for (index in seqs.indices) {
            if (index > 0 && seqs[index] != seqs[index - 1] + 1) return null
        }
        return coroutineScope {
            // All parts get an async job at once, and the semaphore lets four of them run
            // `stageAsset` at a time.
            val gate = Semaphore(STAGE_PARALLEL)
            val results = seqs.map { seq ->
                val part = bySeq.getValue(seq)
                // Inside coroutineScope, an exception such as StaleAdmit cancels the other jobs
                // and passes out of `stageParts`.
                async {
                    gate.withPermit {
                        stageAsset(staging, "part", reader, part.asset, admit, staged, cache)
                            ?.let { part to it }
                    }
                }
            }.awaitAll()
            // One unreadable part fails the whole track, and the results keep seq order.
            if (results.any { it == null }) null else results.filterNotNull()
        }
    }

    /**
     * Prefixes the reader's last failure with "read:", or otherwise returns the structural reason.
     */
    internal fun readReason(reader: DemoAssetReader, structural: String): String =
        reader.lastFailure?.let { "read:$it" } ?: structural

    internal fun fail(
        staging: File,
        reason: String,
    ): DemoAssetFetcher.Result {
        // Removes the whole staging tree before returning the failure.
        staging.deleteRecursively()
        return DemoAssetFetcher.Result.Failed(reason)
    }

    /** Mutable merge accumulator for one segment ordinal. */
    internal class Merged(val ordinal: Int) {
        /**
         * Null until the first merge, and `merge` uses it as the "already filled" marker.
         */
        var streamId: String? = null
        /**
         * Placeholder values that the first merge replaces.
         */
        var fromUs: Long = Long.MAX_VALUE
        var toUs: Long = Long.MIN_VALUE
        val tracks = LinkedHashMap<Int, ReplayTrack>()
        val parts = LinkedHashMap<Int, LinkedHashMap<Long, ReplayPart>>()
        /**
         * Total size and count of the distinct parts merged so far.
         */
        var bytes = 0L
        var count = 0
    }

    /** Thrown when `admit` refuses before an asset is staged. */
    internal class StaleAdmit : Exception()

    companion object {
        /**
         * The result is null when targetDir has no parent.
         */
        fun partsCache(targetDir: File): File? =
            targetDir.parentFile?.let { File(it, PARTS_DIR) }

        /**
         * Hashes the file in 64 KiB chunks, so the whole file is never held in memory.
         */
        private fun sha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            val bytes = digest.digest()
            // Each byte becomes two lowercase hex digits, giving the same form as `sha256Hex` on
            // assets.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /** A stream's origin in µs: its first part's first sample less that part's decode start. */
        fun streamBaseUs(part: ReplayPart, timescale: Long): Long =
            part.firstSampleUs - OriginalTickTime.us(part.decodeStartTicks, timescale)

        const val PARTS_DIR = "parts"
        /**
         * Limits checked by `listing`: pages, total parts, and total part bytes (4 GiB).
         */
        const val MAX_PAGES = 64
        const val MAX_PARTS = 8192
        const val MAX_BYTES = 4L * 1024 * 1024 * 1024
        /** Parts of one track staged at once. */
        const val STAGE_PARALLEL = 4
    }
}
