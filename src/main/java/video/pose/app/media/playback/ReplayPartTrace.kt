/*
 * Tracks each newly listed video part from a manifest page until a frame from it is shown, then
 * writes one text line per part through the line sink. listed fills an insertion-ordered map keyed
 * by asset id with the part's interval and manifest timings. verified and samples stamp the first
 * time each event happens. frame finds the part whose interval holds the shown PTS, emits it, and
 * removes every part before it. All map access holds the map's own lock, and lines are emitted
 * only after that lock is released.
 */
package video.pose.app.media.playback

import video.pose.core.media.IndexedPlaybackCursor
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.TrackKind

/**
 * Carries the correlation identity of every listed part to the frame reaching the Surface.
 */
class ReplayPartTrace(
    private val elapsedMs: () -> Long,
    private val line: (String) -> Unit,
) {
    private class Entry(
        val stream: String,
        val ordinal: Int,
        val seq: Long,
        val startUs: Long,
        val endUs: Long,
        val captureUs: Long,
        val bytes: Long,
        val requestMs: Long,
        val responseMs: Long,
    ) {
        /**
         * -1 means the event has not happened yet; only the first occurrence is recorded, and
         * later calls leave it unchanged.
         */
        var verifiedMs = -1L
        var samplesMs = -1L

        fun text(frameMs: Long, releaseMs: Long): String =
            "live_part stream=$stream segment=$ordinal seq=$seq firstPtsUs=$startUs " +
                "firstCaptureUs=$captureUs bytes=$bytes manifestRequestMs=$requestMs " +
                "manifestResponseMs=$responseMs verifiedMs=$verifiedMs " +
                "samplesMs=$samplesMs frameMs=$frameMs releaseMs=$releaseMs"
    }

    /**
     * Insertion order makes keys.first() the oldest listed part, and frame relies on this order
     * when it clears earlier parts.
     */
    private val parts = LinkedHashMap<String, Entry>()

    /**
     * Interval of the last emitted part, so later frames of the same part return early without
     * taking the lock.
     */
    private var shownOrdinal = -1
    private var shownFromUs = 0L
    private var shownToUs = 0L

    /** Remembers every video part of a manifest page not seen before, dropping the oldest beyond capacity. */
    fun listed(
        page: ReplayManifestPage,
        requestMs: Long,
        responseMs: Long,
    ) = synchronized(parts) {
        for (segment in page.segments) for (part in segment.parts) {
            // A repeated asset id is skipped, so the timings from its first listing are kept.
            if (part.asset.kind != TrackKind.VIDEO || part.asset.assetId in parts) continue
            parts[part.asset.assetId] = Entry(
                stream = segment.streamId,
                ordinal = segment.ordinal,
                seq = part.seq,
                startUs = IndexedPlaybackCursor.ticksUs(
                    part.decodeStartTicks,
                    part.asset.timescale,
                ),
                endUs = IndexedPlaybackCursor.ticksUs(
                    part.decodeStartTicks + part.durationTicks,
                    part.asset.timescale,
                ),
                captureUs = part.firstSampleUs,
                bytes = part.asset.sizeBytes,
                requestMs = requestMs,
                responseMs = responseMs,
            )
            // For example, inserting the 2049th part removes the part that was listed first.
            if (parts.size > CAPACITY) parts.remove(parts.keys.first())
        }
    }

    /** Records when the part has passed payload verification. */
    fun verified(assetId: String) {
        // The clock is read before taking the lock, so waiting on the lock does not delay the
        // timestamp.
        val now = elapsedMs()
        synchronized(parts) { parts[assetId]?.let { if (it.verifiedMs < 0) it.verifiedMs = now } }
    }

    /** Records that the decoder has accepted at least one access unit from the part. */
    fun samples(assetId: String) {
        val now = elapsedMs()
        synchronized(parts) { parts[assetId]?.let { if (it.samplesMs < 0) it.samplesMs = now } }
    }

    /** Emits the part trace as soon as presentation enters its presentation interval. */
    fun frame(
        ordinal: Int,
        ptsUs: Long,
        atMs: Long,
        releaseMs: Long,
    ) {
        // The interval is half-open: for a part spanning 0 to 2_000_000 us, PTS 1_999_999 returns
        // here and PTS 2_000_000 goes on.
        if (ordinal == shownOrdinal && ptsUs in shownFromUs until shownToUs) return
        val lines = mutableListOf<String>()
        synchronized(parts) {
            // When no remembered part matches, the method returns without changing the shown
            // interval or emitting anything.
            val shown = parts.values.firstOrNull {
                it.ordinal == ordinal && ptsUs in it.startUs until it.endUs
            } ?: return
            shownOrdinal = ordinal
            shownFromUs = shown.startUs
            shownToUs = shown.endUs
            val iterator = parts.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next().value
                if (item === shown) {
                    iterator.remove()
                    lines += item.text(atMs, releaseMs)
                } else if (item.ordinal < ordinal ||
                    item.ordinal == ordinal && item.startUs < shown.startUs
                ) {
                    // Parts of earlier segments, or earlier in this segment, were never shown;
                    // they are dropped and reported with -1 frame times only if verified.
                    iterator.remove()
                    if (item.verifiedMs >= 0) lines += item.text(frameMs = -1, releaseMs = -1)
                }
            }
        }
        lines.forEach(line)
    }

    internal val remembered: Int get() = synchronized(parts) { parts.size }

    companion object {
        const val CAPACITY = 2048

        /** Formats the audio PTS adjusted by the submitted sample offset for the shown frame. */
        fun avSync(
            ordinal: Int,
            videoPtsUs: Long,
            positionUs: Long,
            releaseInNs: Long,
            originUs: Long?,
            audio: Boolean,
            elapsedMs: Long,
        ): String {
            // Release delay is converted from ns to us, e.g. position 1_000_000 plus 20_000_000 ns
            // gives 1_020_000; capture times stay -1 without an origin.
            val audioPtsUs = positionUs + releaseInNs / 1_000
            val audioCaptureUs = originUs?.let { it + audioPtsUs } ?: -1
            val videoCaptureUs = originUs?.let { it + videoPtsUs } ?: -1
            return "av_sync segment=$ordinal videoPtsUs=$videoPtsUs " +
                "videoCaptureUs=$videoCaptureUs audioPositionUs=$audioPtsUs " +
                "audioCaptureUs=$audioCaptureUs diffUs=${videoPtsUs - audioPtsUs} " +
                "audio=${if (audio) 1 else 0} elapsedMs=$elapsedMs"
        }
    }
}
