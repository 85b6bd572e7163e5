/*
 * Probes a media file with MediaExtractor for per-track formats and MediaMetadataRetriever for
 * container metadata, then condenses both into an ImportProbe for one video track and its audio
 * peers. read opens both sources, lets ImportTrackSelect.pick choose the tracks, and hands off to
 * audio() when no track has a video MIME. Unusable sources end in ImportProbeFailure with a
 * reason. Dimensions are swapped for 90/270 rotation, and fps falls back to counting samples. The
 * helpers at the end turn absent or mistyped keys into null instead of exceptions.
 */
package video.pose.app.album.imports

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Result of probing an import source: the selected video track plus counts
 * of its audio peers.
 */
data class ImportProbe(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    val fps: Double,
    val durationUs: Long,
    val videoCodecMime: String,
    val hdr: Boolean,
    val tenBit: Boolean,
    val audioTrackCount: Int,
    val defaultAudioTrackCount: Int,
    val audioChannels: Int,
    val sizeBytes: Long,
    val drm: Boolean,
    /**
     * The file's own recorded creation date, verbatim from container
     * metadata. Null when the container records none.
     */
    val embeddedDate: String? = null,
    /**
     * The media class this probe read. Defaults to VIDEO.
     */
    val media: ImportMedia = ImportMedia.VIDEO,
) {
    companion object {
        // HDR or 10-bit video below this API level is refused.
        const val TONE_MAP_API = Build.VERSION_CODES.S // 31

        private const val TAG = "ImportProbe"

        /**
         * Probe [file]. Throws [ImportProbeFailure] when the source can't be
         * read or isn't supported.
         */
        fun read(file: File): ImportProbe {
            // Both objects are created before the outer try so that its finally block can release
            // them.
            val extractor = MediaExtractor()
            val retriever = MediaMetadataRetriever()
            try {
                // Only setDataSource failures map to UNREADABLE; later exceptions propagate as
                // thrown.
                try {
                    extractor.setDataSource(file.path)
                    retriever.setDataSource(file.path)
                } catch (e: Exception) {
                    throw ImportProbeFailure(ImportProbeReason.UNREADABLE, e)
                }
                // List position equals extractor track index, so indices from here stay valid for
                // getTrackFormat, selectTrack and the selection result.
                val formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }

                // withIndex keeps the original track numbers, which the audio lookup and the fps
                // sample count rely on.
                val videoTracks = formats.withIndex()
                    .filter { (string(it.value, MediaFormat.KEY_MIME))?.startsWith("video/") == true }

                // With no video-MIME track, audio() either returns an AUDIO probe or throws
                // NOT_VIDEO.
                if (videoTracks.isEmpty()) return audio(file, formats, retriever)

                // decoderExists is passed as the predicate, so a null video index means no video
                // track passed it.
                val selection = ImportTrackSelect.pick(formats, ImportTrackSelect::decoderExists)
                val videoIndex = selection.video
                if (videoIndex == null) {
                    // Found video but it is not playable: an unknown MIME, or no
                    // decoder we can open. Surface which, so the log is diagnosable.
                    val mimes = videoTracks.map { string(it.value, MediaFormat.KEY_MIME) }
                    Log.i(TAG, "probe refused: video tracks $mimes")
                    // UNSUPPORTED_CODEC is chosen only when every video track reports
                    // video/unknown; for example, [video/unknown, video/av01] yields NO_DECODER.
                    val allUnknown = videoTracks.all {
                        string(it.value, MediaFormat.KEY_MIME) == "video/unknown"
                    }
                    throw ImportProbeFailure(
                        if (allUnknown) ImportProbeReason.UNSUPPORTED_CODEC else ImportProbeReason.NO_DECODER,
                    )
                }
                val format = formats[videoIndex]
                val mime = string(format, MediaFormat.KEY_MIME) ?: ""

                // Format rotation wins, then the retriever's rotation string parsed as an Int,
                // then 0.
                val rotation = integer(format, MediaFormat.KEY_ROTATION)
                    ?: integer(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?: 0
                val rawW = integer(format, MediaFormat.KEY_WIDTH) ?: 0
                val rawH = integer(format, MediaFormat.KEY_HEIGHT) ?: 0
                // Report upright dimensions for rotated video.
                val swap = rotation == 90 || rotation == 270
                val width = if (swap) rawH else rawW
                val height = if (swap) rawW else rawH

                // An absent transfer key gives null, which is not in the set, so hdr is false.
                val hdr = integer(format, MediaFormat.KEY_COLOR_TRANSFER) in
                    setOf(MediaFormat.COLOR_TRANSFER_ST2084, MediaFormat.COLOR_TRANSFER_HLG)
                // An absent profile key also gives null and falls to false.
                val tenBit = when (integer(format, MediaFormat.KEY_PROFILE)) {
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10,
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus,
                    MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10,
                    -> true
                    else -> false
                }
                // On API 31 or later neither flag refuses the source; below it, either one does.
                if ((hdr || tenBit) && Build.VERSION.SDK_INT < TONE_MAP_API) {
                    throw ImportProbeFailure(ImportProbeReason.HDR_UNSUPPORTED)
                }

                val audioTracks = formats.withIndex()
                    .filter { (string(it.value, MediaFormat.KEY_MIME))?.startsWith("audio/") == true }
                // selection.audio is a track index; if it does not match an audio-MIME track,
                // audio is null and audioChannels becomes 0.
                val audio = selection.audio?.let { idx -> audioTracks.firstOrNull { it.index == idx } }

                // The retriever reports milliseconds, hence the multiplication: "12500" becomes
                // 12_500_000 µs. If both sources are missing, the duration is 0.
                val durationUs = long(format, MediaFormat.KEY_DURATION)
                    ?: ((longMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION) ?: 0L) * 1000L)

                return ImportProbe(
                    width = width,
                    height = height,
                    rotationDegrees = rotation,
                    fps = fps(extractor, videoIndex, format, durationUs),
                    durationUs = durationUs,
                    videoCodecMime = mime,
                    hdr = hdr,
                    tenBit = tenBit,
                    audioTrackCount = audioTracks.size,
                    defaultAudioTrackCount = audioTracks.count {
                        // Counts every audio track flagged default, not just the selected one.
                        integer(it.value, MediaFormat.KEY_IS_DEFAULT) == 1
                    },
                    audioChannels = audio?.let { integer(it.value, MediaFormat.KEY_CHANNEL_COUNT) } ?: 0,
                    sizeBytes = file.length(),
                    drm = integer(format, "is-drm") == 1,
                    embeddedDate = string(retriever, MediaMetadataRetriever.METADATA_KEY_DATE),
                )
            } finally {
                // Each release is wrapped so that one failing does not skip the other or replace
                // an exception already in flight.
                runCatching { extractor.release() }
                runCatching { retriever.release() }
            }
        }

        /** Audio-only sources: no video track exists to read. */
        private fun audio(
            file: File,
            formats: List<MediaFormat>,
            retriever: MediaMetadataRetriever,
        ): ImportProbe {
            // The formats list is filtered without indices because this path never selects a
            // track.
            val audioTracks = formats.filter {
                (string(it, MediaFormat.KEY_MIME))?.startsWith("audio/") == true
            }
            if (audioTracks.isEmpty()) {
                throw ImportProbeFailure(ImportProbeReason.NOT_VIDEO)
            }
            // Takes the first default-flagged audio track, otherwise the first audio track.
            val chosen = audioTracks.firstOrNull { integer(it, MediaFormat.KEY_IS_DEFAULT) == 1 }
                ?: audioTracks.first()
            // findDecoderForFormat returns null when no regular decoder accepts the chosen format.
            val decodable = MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .findDecoderForFormat(chosen) != null
            if (!decodable) {
                throw ImportProbeFailure(ImportProbeReason.NO_DECODER)
            }
            val durationUs = long(chosen, MediaFormat.KEY_DURATION)
                ?: ((longMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION) ?: 0L) * 1000L)
            // Width, height, fps and codec MIME here are fixed values rather than ones read from
            // the file; media = AUDIO marks the probe as audio-only.
            return ImportProbe(
                width = 640,
                height = 360,
                rotationDegrees = 0,
                fps = 1.0,
                durationUs = durationUs,
                videoCodecMime = "video/avc",
                hdr = false,
                tenBit = false,
                audioTrackCount = audioTracks.size,
                defaultAudioTrackCount = audioTracks.count {
                    integer(it, MediaFormat.KEY_IS_DEFAULT) == 1
                },
                audioChannels = integer(chosen, MediaFormat.KEY_CHANNEL_COUNT) ?: 0,
                sizeBytes = file.length(),
                drm = integer(chosen, "is-drm") == 1,
                embeddedDate = string(retriever, MediaMetadataRetriever.METADATA_KEY_DATE),
                media = ImportMedia.AUDIO,
            )
        }

        /**
         * Fps from the container when it states one; otherwise the video
         * track's sample count over the duration.
         */
        private fun fps(
            extractor: MediaExtractor,
            videoIndex: Int,
            format: MediaFormat,
            durationUs: Long,
        ): Double {
            // If the key holds an integer, getFloat throws, float() yields null, and the integer
            // read below takes over.
            val declared = float(format, MediaFormat.KEY_FRAME_RATE)
            if (declared != null && declared > 0f) return declared.toDouble()
            val rate = integer(format, MediaFormat.KEY_FRAME_RATE)
            if (rate != null && rate > 0) return rate.toDouble()
            // Without a duration no rate can be derived, so 0.0 is returned and the sample scan is
            // skipped.
            if (durationUs <= 0L) return 0.0

            // For example, 300 samples over 10_000_000 µs gives 30.0 fps.
            var frames = 0L
            // With only this track selected, advance() walks its samples, and sampleTime turns
            // negative at the end of the stream.
            extractor.selectTrack(videoIndex)
            while (extractor.sampleTime >= 0L) {
                frames++
                extractor.advance()
            }
            // The track is unselected again after the scan.
            extractor.unselectTrack(videoIndex)
            return frames * 1_000_000.0 / durationUs
        }

        /**
         * There is no containsKey check here; any exception from the lookup becomes null.
         */
        private fun string(f: MediaFormat, key: String): String? =
            runCatching { f.getString(key) }.getOrNull()
        /**
         * containsKey filters absent keys, and runCatching turns a type mismatch into null; long
         * and float follow the same pattern.
         */
        private fun integer(f: MediaFormat, key: String): Int? =
            if (f.containsKey(key)) runCatching { f.getInteger(key) }.getOrNull() else null
        private fun long(f: MediaFormat, key: String): Long? =
            if (f.containsKey(key)) runCatching { f.getLong(key) }.getOrNull() else null
        private fun float(f: MediaFormat, key: String): Float? =
            if (f.containsKey(key)) runCatching { f.getFloat(key) }.getOrNull() else null

        /**
         * Any exception from extractMetadata is turned into null.
         */
        private fun string(r: MediaMetadataRetriever, key: Int): String? =
            runCatching { r.extractMetadata(key) }.getOrNull()
        /**
         * Non-numeric metadata strings parse to null, which lets the caller's fallback chain
         * continue.
         */
        private fun integer(r: MediaMetadataRetriever, key: Int): Int? =
            string(r, key)?.toIntOrNull()
        private fun longMetadata(r: MediaMetadataRetriever, key: Int): Long? =
            string(r, key)?.toLongOrNull()
    }
}
