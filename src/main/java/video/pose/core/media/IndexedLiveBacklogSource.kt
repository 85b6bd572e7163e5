/*
 * Serves the backlog of a live capture's track by paging sealed assets out of the media index,
 * reading and decoding part files on the IO dispatcher. Each capture token and track kind has its
 * own cursor that remembers how far the index has been scanned and loaded, and holds a queue of
 * parts and gaps in log order. sealedThroughUs raises a horizon over the readable prefix of the
 * index. read asks nextItems for items past a pts, decodes the parts, and turns gaps and
 * unreadable parts into named pts spans. One lock guards the stream cache and cursors, while index
 * and file reads run outside it, so every step looks the cursor up again with getOrPut.
 */
package video.pose.core.media

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import video.pose.core.util.Lock
import video.pose.core.util.toHex
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque

/**
 * [LiveBacklogSource] backed by the media index: serves the samples of sealed
 * parts read from disk, and names the spans that can no longer be delivered.
 */
class IndexedLiveBacklogSource(
    private val index: MediaIndexStore,
    private val files: ImmutableAssetReader,
    private val sha256: Sha256?,
    private val streamIdForCapture: (Long) -> String?,
    private val ioDispatcher: CoroutineDispatcher,
    private val pageSize: Int = 64,
) : LiveBacklogSource {

    /**
     * Per-track progress: scannedThroughPart and horizonUs belong to the horizon scan, while
     * loadedThroughPart and loadedLastUs track the last sequence and sample time appended to
     * items, which is where a gap starts.
     */
    private class Cursor {
        var scannedThroughPart: Long = 0
        var loadedThroughPart: Long = 0
        var loadedLastUs: Long? = null
        var horizonUs: Long? = null

        /** Log order: deliverable parts and the named spans between them. */
        val items = ArrayDeque<Item>()
    }

    init {
        // pageSize is also the short-page test for the end of the index, so it must be at least 1.
        require(pageSize in 1..1000)
    }

    private val lock = Lock()
    private val streams = HashMap<Long, String>()
    private val cursors = HashMap<Pair<Long, TrackKind>, Cursor>()

    /**
     * A null from streamIdForCapture is not cached, so later calls ask again until the capture
     * resolves.
     */
    private fun streamOf(token: Long): String? = lock.withLock {
        streams[token] ?: streamIdForCapture(token)?.also { streams[token] = it }
    }

    /** Number of part items currently held across all cursors. */
    internal fun residentRows(): Int = lock.withLock {
        cursors.values.sumOf { c -> c.items.count { it is PartItem } }
    }

    /**
     * Returns true only when some cursor was removed; dropping just the cached stream id does not
     * count.
     */
    fun forget(captureToken: Long): Boolean = lock.withLock {
        streams.remove(captureToken)
        cursors.keys.removeAll { it.first == captureToken }
    }

    /**
     * Null when the stream is unknown or no scanned PART asset carried a last sample time.
     */
    override suspend fun sealedThroughUs(captureToken: Long, kind: TrackKind): Long? {
        val stream = streamOf(captureToken) ?: return null
        return withContext(ioDispatcher) {
            scanHorizon(captureToken, stream, kind)
            lock.withLock { cursors[captureToken to kind]?.horizonUs }
        }
    }

    override suspend fun read(
        captureToken: Long,
        kind: TrackKind,
        init: InitResult,
        afterPtsUs: Long,
        maxParts: Int
    ): LiveBacklogRead {
        require(maxParts >= 1)
        val stream = streamOf(captureToken) ?: return LiveBacklogRead.EMPTY
        return withContext(ioDispatcher) {
            val items = nextItems(captureToken, stream, kind, afterPtsUs, maxParts)
            val mime = Fmp4.mimeForCodecString(init.codecString)
            // If the init segment's timescale can't be parsed, samplesOf falls back to
            // interpolating between the index's first and last times.
            val timescale = runCatching { Fmp4.parseTimescale(init.bytes) }.getOrNull()
            val samples = mutableListOf<EncodedSample>()
            val name = mutableListOf<LivePtsSpan>()
            for (item in items) when (item) {
                is HoleItem -> span(afterPtsUs, name, item.fromUs, item.toUs)
                is PartItem -> {
                    // An evicted part is not read from disk at all.
                    val d = if (item.asset.state == AssetState.EVICTED) null else decode(item.asset, mime, timescale)
                    if (d == null) {
                        // Evicted, missing, size- or hash-mismatched, or
                        // undecodable: name the span the part covered.
                        val from = item.asset.firstSampleElapsedUs
                        // A failed part with no first sample time yields neither samples nor a
                        // span.
                        if (from != null) {
                            // Span ends are exclusive, so a part whose samples run from 1000 to
                            // 2000 names [1000, 2001).
                            span(afterPtsUs, name, from, (item.asset.lastSampleElapsedUs ?: from) + 1)
                        }
                        continue
                    }
                    for (sample in d) {
                        // Samples at most 500 µs past afterPtsUs are dropped: with afterPtsUs
                        // 10_000, a sample at 10_400 is skipped and one at 10_501 is kept.
                        if (sample.ptsElapsedUs > afterPtsUs + PTS_TOLERANCE_US) {
                            samples += sample
                        }
                    }
                }
            }
            LiveBacklogRead(samples, name)
        }
    }

    private fun span(afterPtsUs: Long, into: MutableList<LivePtsSpan>, from: Long, to: Long) {
        // Clips spans to what lies after afterPtsUs: with afterPtsUs 5000, [4000, 6000) becomes
        // [5001, 6000), and [4000, 5001) is dropped.
        if (to > afterPtsUs + 1) into += LivePtsSpan(maxOf(from, afterPtsUs + 1), to)
    }

    /**
     * One item of the log: a deliverable part, or a named span of bytes that
     * no longer exist.
     */
    private sealed interface Item {
        val lastUs: Long
    }

    private class HoleItem(val fromUs: Long, val toUs: Long) : Item {
        /**
         * toUs is exclusive, so the last covered microsecond is toUs - 1; trimming compares it
         * with afterPtsUs.
         */
        override val lastUs get() = toUs - 1
    }

    private class PartItem(val asset: SealedAsset) : Item {
        /**
         * A part with no last sample time sorts as already consumed and is trimmed on the next
         * read.
         */
        override val lastUs get() = asset.lastSampleElapsedUs ?: Long.MIN_VALUE
    }

    /** Advances the horizon over the readable prefix of each indexed page. */
    private suspend fun scanHorizon(token: Long, stream: String, kind: TrackKind) {
        val trackId = MediaTracks.idFor(kind)
        val scanned = lock.withLock { cursors.getOrPut(token to kind) { Cursor() }.scannedThroughPart }
        var rows = index.assets(stream, trackId, scanned, pageSize)
        while (true) {
            val page = readable(rows)
            if (page.isEmpty()) return
            lock.withLock {
                val cursor = cursors.getOrPut(token to kind) { Cursor() }
                for (asset in page) {
                    // Rows without a sequence are ignored; non-PART rows advance the scanned
                    // sequence but never the horizon.
                    val sequence = asset.partSequence ?: continue
                    if (sequence > cursor.scannedThroughPart) cursor.scannedThroughPart = sequence
                    if (asset.kind == AssetKind.PART) {
                        val last = asset.lastSampleElapsedUs ?: continue
                        if (cursor.horizonUs == null || last > cursor.horizonUs!!) cursor.horizonUs = last
                    }
                }
            }
            // Stops at a staged row, because later rows aren't readable yet, or at a short page,
            // meaning the index has no more rows.
            if (page.size < rows.size || rows.size < pageSize) return
            // The lock was released between pages, so the cursor is fetched again.
            val after = lock.withLock { cursors.getOrPut(token to kind) { Cursor() }.scannedThroughPart }
            rows = index.assets(stream, trackId, after, pageSize)
        }
    }

    /** Rows before the first one that is still staged. */
    private fun readable(raw: List<SealedAsset>): List<SealedAsset> {
        // Everything after the first staged row is held back, so parts are never consumed past one
        // that is still being written.
        val i = raw.indexOfFirst { it.state == AssetState.STAGED }
        return if (i < 0) raw else raw.subList(0, i)
    }

    private suspend fun nextItems(
        token: Long,
        stream: String,
        kind: TrackKind,
        afterPtsUs: Long,
        maxParts: Int,
    ): List<Item> {
        val trackId = MediaTracks.idFor(kind)
        while (true) {
            val (enough, after) = lock.withLock {
                val cursor = cursors.getOrPut(token to kind) { Cursor() }
                // Items ending at or before afterPtsUs are discarded before deciding whether
                // enough parts are already cached.
                while (cursor.items.isNotEmpty() && cursor.items.first().lastUs <= afterPtsUs) {
                    cursor.items.removeFirst()
                }
                (cursor.items.count { it is PartItem } >= maxParts) to cursor.loadedThroughPart
            }
            // When enough parts are cached the index is not queried; the loop then exits on the
            // next check.
            val raw = if (enough) emptyList() else index.assets(stream, trackId, after, pageSize)
            val page = readable(raw)
            val exhausted = lock.withLock {
                val cursor = cursors.getOrPut(token to kind) { Cursor() }
                for (asset in page) {
                    append(cursor, asset)
                }
                while (cursor.items.isNotEmpty() && cursor.items.first().lastUs <= afterPtsUs) {
                    cursor.items.removeFirst()
                }
                // Done when parts suffice, a staged row blocked the page, or the index returned a
                // short page; otherwise another page is fetched.
                enough || page.size < raw.size || raw.size < pageSize ||
                    cursor.items.count { it is PartItem } >= maxParts
            }
            if (exhausted) {
                return lock.withLock { take(cursors.getOrPut(token to kind) { Cursor() }.items, maxParts) }
            }
        }
    }

    private fun append(cursor: Cursor, asset: SealedAsset) {
        val sequence = asset.partSequence ?: return
        // Sequences already loaded are skipped, so a page fetched twice adds nothing twice.
        if (sequence <= cursor.loadedThroughPart) return
        // Non-part assets advance the sequence without an item, so the part after them is not
        // treated as a gap.
        if (asset.kind != AssetKind.PART) {
            cursor.loadedThroughPart = sequence
            return
        }
        val first = asset.firstSampleElapsedUs
        // A jump in sequence becomes a hole: loaded through 7 with loadedLastUs 9_999, part 10
        // starting at 12_000 gives HoleItem(10_000, 12_000). Before any part time is known, the
        // hole starts at UNKNOWN_START and read clips it to afterPtsUs + 1.
        if (sequence != cursor.loadedThroughPart + 1 && first != null) {
            val at = cursor.loadedLastUs?.plus(1) ?: UNKNOWN_START
            // A skipped sequence names the bytes that no longer exist.
            if (first > at) cursor.items.addLast(HoleItem(at, first))
        }
        cursor.items.addLast(PartItem(asset))
        cursor.loadedThroughPart = sequence
        // A part without a last time leaves the previous loadedLastUs in place.
        asset.lastSampleElapsedUs?.let { cursor.loadedLastUs = it }
    }

    private fun take(items: ArrayDeque<Item>, maxParts: Int): List<Item> {
        val out = mutableListOf<Item>()
        var parts = 0
        for (item in items) {
            // Stops only at the next part after maxParts, so holes that follow the last taken part
            // are still returned; items stay in the cursor for trimming later.
            if (item is PartItem && parts == maxParts) break
            out += item
            if (item is PartItem) parts += 1
        }
        return out
    }

    private fun decode(asset: SealedAsset, mime: String?, timescale: Long?): List<EncodedSample>? {
        return try {
            // A missing file, a size mismatch or a hash mismatch returns null, and read names the
            // part's span.
            val bytes = files.read(asset.relativePath) ?: return null
            if (bytes.size.toLong() != asset.sizeBytes) return null
            val sha256 = sha256
            // The hash is checked only when a digest was supplied, and hex case is ignored.
            if (sha256 != null && !toHex(sha256.digest(bytes)).equals(asset.sha256Hex, ignoreCase = true)) return null
            samplesOf(asset, Fmp4.demuxPart(bytes), mime, timescale)
        } catch (e: CancellationException) {
            // Cancellation must propagate; format failures only make this part unreadable.
            throw e
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: IllegalStateException) {
            null
        }
    }

    /**
     * Assigns elapsed-time pts to a part's demuxed samples: the first and last
     * come from the index, the others from the timescale or by interpolation,
     * and the result is kept strictly increasing.
     */
    private fun samplesOf(
        asset: SealedAsset,
        demuxed: List<Fmp4.PartSample>,
        mime: String?,
        timescale: Long?,
    ): List<EncodedSample> {
        if (demuxed.isEmpty()) return emptyList()
        val first = asset.firstSampleElapsedUs ?: throw MediaFormatException("no_times")
        val last = asset.lastSampleElapsedUs ?: first
        val baseTicks = demuxed.first().decodeTicks
        val lastTicks = demuxed.last().decodeTicks - baseTicks
        val out = ArrayList<EncodedSample>(demuxed.size)
        var previous = Long.MIN_VALUE
        for ((i, sample) in demuxed.withIndex()) {
            val offsetTicks = sample.decodeTicks - baseTicks
            var pts = when {
                i == 0 -> first
                i == demuxed.size - 1 -> last
                // Converts ticks to µs with rounding: timescale 90000 and offset 3000 ticks give
                // (3_000_000_000 + 45_000) / 90000 = 33333.
                timescale != null -> first + (1_000_000L * offsetTicks + timescale / 2) / timescale
                // Linear interpolation with rounding: first 0, last 1000, lastTicks 300 and offset
                // 100 give (100_000 + 150) / 300 = 333.
                lastTicks > 0 -> first + ((last - first) * offsetTicks + lastTicks / 2) / lastTicks
                else -> first + i
            }
            // Repeated or backward times are nudged to one past the previous pts.
            if (pts <= previous) pts = previous + 1
            previous = pts
            val bytes = if (mime != null) Fmp4.encoderBytes(mime, sample.bytes) else sample.bytes
            out += EncodedSample(pts, sample.sync, bytes, 0L)
        }
        return out
    }

    private companion object {
        const val PTS_TOLERANCE_US = 500L
        const val UNKNOWN_START = Long.MIN_VALUE / 2
    }
}
