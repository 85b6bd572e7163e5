/*
 * Reads an encoded output file and checks that it meets an import plan. `read` walks the single
 * video track's sample timestamps through `FrameScan`, which keeps only the first, middle and last
 * pictures. It also decodes those pictures once each through the metadata retriever and collects
 * track facts into an `Output`. `validate` then checks codec, first picture, timestamp order,
 * on-screen size, audio and duration. When the duration is off, it can fall back to `covers`,
 * which compares against a `SourceSpan` that `sourceSpan` measured on the source file. `read`
 * polls `busy` while scanning and decoding and throws `ImportStagePaused` when it reports true.
 */
package video.pose.app.album.imports

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import video.pose.app.album.albumFrame

internal object ImportValidator {
    // Smallest drift allowed between output duration and the expected one.
    const val OUTPUT_DURATION_TOLERANCE_US = 100_000L
    /**
     * Number of samples between `busy` polls in `read`; `interrupted` applies the same rule, so
     * index 0, 64, 128 poll and index 5 does not.
     */
    const val CHECK_EVERY = 64

    /**
     * Returns the output duration on success; every failed check throws
     * `ImportValidationException` with a short reason code. `out.video` holds at most three frames
     * when built by `read`, so the order loop compares only those.
     */
    fun validate(out: Output, plan: ImportPlan, expectedDurationUs: Long, source: SourceSpan? = null): Long {
        if (out.videoMime != MediaFormat.MIMETYPE_VIDEO_AVC) throw ImportValidationException("output_codec")
        if (out.video.isEmpty()) throw ImportValidationException("output_no_picture")
        if (out.video.first().ptsUs != 0L || !out.video.first().sync) throw ImportValidationException("output_first_picture")
        for (i in 1 until out.video.size)
            if (out.video[i].ptsUs <= out.video[i - 1].ptsUs) throw ImportValidationException("output_pts_regression")

        // Stored pixels are display pixels rotated by the container's display matrix.
        val onScreenWidth = if (out.rotationDegrees == 90 || out.rotationDegrees == 270) out.height
            else out.width
        // Example: stored 1920x1080 with rotation 90 is 1080x1920 on screen, which must equal
        // `plan.width` x `plan.height`.
        val onScreenHeight = if (out.rotationDegrees == 90 || out.rotationDegrees == 270) out.width
            else out.height
        if (onScreenWidth != plan.width || onScreenHeight != plan.height) throw ImportValidationException("output_size")

        val audio = out.audio
        if (plan.audioEnabled != (audio != null)) {
            throw ImportValidationException(
                if (plan.audioEnabled) "output_audio_missing" else "output_audio_unexpected")
        }
        // `read` stores 0 for a missing sample rate, so such audio also fails here.
        if (audio != null && audio.sampleRate != 48_000)
            throw ImportValidationException("output_audio_rate")
        // Allow two frames of drift, or the fixed tolerance if that is larger.
        val frameUs = (1_000_000.0 / plan.fps).toLong()
        // At 30 fps `frameUs` is 33_333, and twice that is below 100_000, so `maxDelta` is
        // 100_000. At 10 fps it is 200_000.
        val maxDelta = max(2 * frameUs, OUTPUT_DURATION_TOLERANCE_US)
        // For audio-only media the audio track's own duration is the target when it is positive;
        // otherwise `expectedDurationUs` is used.
        val target = if (plan.media == ImportMedia.AUDIO) {
            audio?.durationUs?.takeIf { it > 0 } ?: expectedDurationUs
        } else {
            expectedDurationUs
        }
        if (abs(out.durationUs - target) > maxDelta && !covers(out, target, maxDelta, plan, source))
            throw ImportValidationException("output_duration_mismatch")

        // The set removes repeated indexes. Size 1 checks {0}, and size 2 checks {0, 1}. The
        // emptiness check above keeps `size - 1` from being -1.
        for (i in setOf(0, out.video.size / 2, out.video.size - 1)) if (!out.decoded(i))
            throw ImportValidationException("output_decode_failed")
        return out.durationUs
    }

    // A video source may be accepted when the output spans its pictures without
    // running past the file, and keeps the source audio minus its leading offset.
    private fun covers(
        out: Output,
        targetUs: Long,
        maxDelta: Long,
        plan: ImportPlan,
        source: SourceSpan?,
    ): Boolean {
        // Only video plans with a measured nonzero picture span can use this fallback.
        if (source == null || plan.media != ImportMedia.VIDEO || source.lastPictureUs <= 0L) return false
        // Example: `lastPictureUs` 9_966_000 with `maxDelta` 100_000 needs an output of at least
        // 9_866_000 and at most the larger of target and file duration plus 100_000.
        if (out.durationUs < source.lastPictureUs - maxDelta ||
            out.durationUs > max(targetUs, source.fileDurationUs) + maxDelta) return false
        if (!plan.audioEnabled) return true
        val sourceAudio = source.audioDurationUs?.takeIf { it > 0 } ?: return false
        val outAudio = out.audio?.durationUs?.takeIf { it > 0 } ?: return false
        // Example: source audio 10_000_000 with a first picture at 50_000 needs output audio of at
        // least 9_850_000. A negative first time is treated as 0.
        return outAudio >= sourceAudio - source.firstPictureUs.coerceAtLeast(0L) - maxDelta
    }

    /**
     * Container spans of the *source*, used by [covers]. Tracks are picked by
     * [ImportTrackSelect] with its decoder check.
     */
    fun sourceSpan(file: File): SourceSpan? = runCatching {
        // Any exception inside the block makes the whole call return null; the `finally` still
        // releases both readers.
        val extractor = MediaExtractor()
        val metadata = MediaMetadataRetriever()
        try {
            extractor.setDataSource(file.path)
            metadata.setDataSource(file.path)
            val formats = List(extractor.trackCount) { extractor.getTrackFormat(it) }
            val tracks = ImportTrackSelect.pick(formats, ImportTrackSelect::decoderExists)
            val videoTrack = tracks.video ?: return@runCatching null
            val audioDurationUs = tracks.audio?.let(formats::get)
                ?.takeIf { it.containsKey(MediaFormat.KEY_DURATION) }?.getLong(MediaFormat.KEY_DURATION)
            extractor.selectTrack(videoTrack)
            // Start is not assumed zero; spans are measured from the first picture.
            val firstUs = extractor.sampleTime.takeIf { it >= 0 } ?: return@runCatching null
            // Seeking to the last sync sample before a far-off time leaves only the trailing group
            // of pictures to walk, not the whole track. If nothing follows, `lastUs` stays
            // `firstUs` and the span is 0, which `covers` rejects.
            extractor.seekTo(Long.MAX_VALUE / 2, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            var lastUs = firstUs
            while (extractor.sampleTime >= 0) {
                lastUs = maxOf(lastUs, extractor.sampleTime)
                extractor.advance()
            }
            // The metadata duration is in milliseconds and is scaled to microseconds; when it is
            // absent or not numeric it becomes 0.
            SourceSpan(
                lastPictureUs = lastUs - firstUs,
                fileDurationUs = metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                    ?.times(1_000L) ?: 0L,
                audioDurationUs = audioDurationUs,
                firstPictureUs = firstUs,
            )
        } finally {
            runCatching { extractor.release() }
            runCatching { metadata.release() }
        }
    }.getOrNull()

    /**
     * Evaluates `busy` only on multiples of `CHECK_EVERY`; other indexes return false without
     * calling it.
     */
    fun interrupted(index: Int, busy: () -> Boolean) = index % CHECK_EVERY == 0 && busy()

    fun read(file: File, busy: () -> Boolean = { false }): Output {
        val extractor = MediaExtractor()
        // MediaMetadataRetriever supplies the container duration and decodes the sampled pictures.
        val metadata = MediaMetadataRetriever()
        try {
            extractor.setDataSource(file.path)
            metadata.setDataSource(file.path)
            val formats = List(extractor.trackCount) { extractor.getTrackFormat(it) }
            val videos = formats.withIndex().filter { it.value.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
            // Zero or several video tracks both fail, so `single()` below cannot throw.
            if (videos.size != 1) throw ImportValidationException("output_tracks")
            val (videoTrack, format) = videos.single()
            extractor.selectTrack(videoTrack)
            // Fall back to the container duration when the track carries none.
            val metadataDurationUs = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()?.times(1_000L) ?: 0L
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION)
                else metadataDurationUs
            // The middle frame is the first kept sample at or after half the duration. With a
            // duration of 0 this is the first sample.
            val scan = FrameScan(durationUs / 2)
            while (extractor.sampleTime >= 0) {
                // `scan.count` also counts regressing samples, so polling keeps its spacing even
                // across bad timestamps.
                if (scan.count % CHECK_EVERY == 0L && busy()) throw ImportStagePaused()
                scan.add(extractor.sampleTime, extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                extractor.advance()
            }
            // Throws the pts regression error with counts if any sample failed to increase.
            val frames = scan.frames()
            extractor.unselectTrack(videoTrack)
            // The audio track is the first one with an audio MIME type and is not checked for
            // count.
            val audio = formats.firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
            // Decode representatives at start, middle and stored end independently; keyframe
            // presence cannot prove that every range decodes.
            val decodePositions = linkedSetOf(frames.firstOrNull()?.ptsUs, frames.getOrNull(frames.size / 2)?.ptsUs, frames.lastOrNull()?.ptsUs)
                .filterNotNull()
            // Results are keyed by timestamp, and `busy` is checked before each decode. A non-null
            // bitmap counts as decoded and is recycled at once.
            val decoded = decodePositions.associateWith { position ->
                if (busy()) throw ImportStagePaused()
                metadata.albumFrame(position, 3)?.also { it.recycle() } != null
            }
            return Output(
                videoMime = format.getString(MediaFormat.KEY_MIME) ?: throw ImportValidationException("output_codec"),
                width = format.integerOrNull(MediaFormat.KEY_WIDTH) ?: 0,
                height = format.integerOrNull(MediaFormat.KEY_HEIGHT) ?: 0,
                durationUs = durationUs,
                video = frames,
                audio = audio?.let { Output.Audio(it.integerOrNull(MediaFormat.KEY_SAMPLE_RATE) ?: 0,
                    it.integerOrNull(MediaFormat.KEY_CHANNEL_COUNT) ?: 0,
                    if (it.containsKey(MediaFormat.KEY_DURATION)) it.getLong(MediaFormat.KEY_DURATION) else 0L) },
                decoded = { decoded[frames[it].ptsUs] == true },
                rotationDegrees = format.integerOrNull(MediaFormat.KEY_ROTATION) ?: 0,
            )
        } finally {
            runCatching { extractor.release() }
            runCatching { metadata.release() }
        }
    }

    /**
     * Returns null when the key is absent or `getInteger` throws, for example when the value is
     * stored with another type.
     */
    private fun MediaFormat.integerOrNull(key: String) =
        if (containsKey(key)) runCatching { getInteger(key) }.getOrNull() else null

    /**
     * Keeps at most three frames while counting every sample, so memory does not grow with the
     * track length.
     */
    class FrameScan(private val middleUs: Long) {
        private var first: Output.Frame? = null
        private var middle: Output.Frame? = null
        private var last: Output.Frame? = null
        private var firstRegression: String? = null
        var count = 0L
            private set
        private var equal = 0
        private var backwards = 0
        private var maxBackUs = 0L

        // Regressing samples are counted but not kept, so the note can point at
        // the first bad timestamp.
        fun add(pts: Long, sync: Boolean) {
            val previous = last
            // Example: timestamps 0, 33, 33 count one equal sample and record "#2 33->33". The
            // repeat never replaces `last`.
            if (previous != null && pts <= previous.ptsUs) {
                if (pts == previous.ptsUs) equal++ else {
                    backwards++
                    maxBackUs = max(maxBackUs, previous.ptsUs - pts)
                }
                if (firstRegression == null)
                    firstRegression = "#$count ${previous.ptsUs}->$pts${if (sync) " sync" else ""}"
                count++
                return
            }
            val frame = Output.Frame(pts, sync)
            if (first == null) first = frame
            // Only the first kept frame that reaches `middleUs` is taken; later ones leave it
            // unchanged.
            if (middle == null && pts >= middleUs) middle = frame
            last = frame
            count++
        }
        @Throws(ImportValidationException::class)
        fun check() { firstRegression?.let {
            throw ImportValidationException("output_pts_regression",
                "first $it, equal=$equal backwards=$backwards maxBack=${maxBackUs}us of $count samples")
        } }
        @Throws(ImportValidationException::class)
        fun frames(): List<Output.Frame> {
            // The middle may coincide with the first or last picture; duplicates are dropped.
            check()
            // Sorting keeps `validate`'s index choice of 0, `size/2` and `size - 1` in time order.
            return listOfNotNull(first, middle, last).distinctBy { it.ptsUs }.sortedBy(Output.Frame::ptsUs)
        }
    }

    // What [read] found in an output file, checked by [validate].
    class Output(
        val videoMime: String,
        val width: Int,
        val height: Int,
        val durationUs: Long,
        val video: List<Frame>,
        val audio: Audio?,
        val decoded: (Int) -> Boolean = { true },
        val rotationDegrees: Int = 0,
    ) {
        // `sync` comes from the sample's sync flag, and `validate` requires it on the first frame.
        class Frame(val ptsUs: Long, val sync: Boolean)
        class Audio(val sampleRate: Int, val channels: Int, val durationUs: Long = 0L)
    }

    /** Source container facts [covers] reasons over, sourced via [sourceSpan]. */
    internal class SourceSpan(
        /** Source last frame starting, measured from its first picture. */
        val lastPictureUs: Long,
        val fileDurationUs: Long,
        val audioDurationUs: Long? = null,
        /** Timestamp of the first picture in the source. */
        val firstPictureUs: Long = 0L,
    )
}
