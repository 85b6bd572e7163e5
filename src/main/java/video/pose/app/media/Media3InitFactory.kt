/*
 * Builds initialization segments and codec strings for video and AAC audio tracks. H.264 skips the
 * muxer: its SPS and PPS are taken from the codec-specific data and passed to the injected
 * avcInit. HEVC, AV1 and audio go through writeInit, which muxes one first sample with Media3's
 * FragmentedMp4Muxer into memory and keeps only the init part via Mp4Boxes.initOnly. The codec
 * string then comes from the muxed sample entry's hvcC or av1C child, or from the
 * AudioSpecificConfig.
 */
package video.pose.app.media

import android.media.MediaCodec
import android.media.MediaFormat
import androidx.media3.common.Format
import androidx.media3.container.Mp4OrientationData
import androidx.media3.container.Mp4TimestampData
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.FragmentedMp4Muxer
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import video.pose.core.media.InitResult
import video.pose.core.media.VideoCodecFamily

class Media3InitFactory(
    private val avcInit: (sps: ByteArray, pps: ByteArray, width: Int, height: Int, rotation: Int) -> InitResult,
) : InitBuilder {
    override fun videoInit(
        codec: VideoCodecFamily,
        format: CodecOutputFormat,
        width: Int,
        height: Int,
        fps: Int,
        rotationDegrees: Int,
        firstPtsUs: Long,
        firstSample: ByteArray,
        firstSync: Boolean,
    ): InitResult {
        if (codec == VideoCodecFamily.H264) {
            val nals = format.csd.flatMap(AnnexB::nalUnits)
            // The NAL units of all csd buffers are searched in order; the type is the low five
            // bits of the header byte, so 0x67 and 0x1F gives 7 (SPS), and the next search looks
            // for 8 (PPS).
            val sps = nals.firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1F) == 7 }
                ?: error("H.264 csd has no SPS")
            val pps = nals.firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1F) == 8 }
                ?: error("H.264 csd has no PPS")
            return avcInit(sps, pps, width, height, rotationDegrees)
        }

        // H264 has already returned above, so its branch only keeps this when exhaustive.
        val mime = when (codec) {
            VideoCodecFamily.H264 -> error("unreachable")
            VideoCodecFamily.HEVC -> MediaFormat.MIMETYPE_VIDEO_HEVC
            VideoCodecFamily.AV1 -> "video/av01"
        }
        // Only HEVC demands csd here; AV1 may go on with an empty list.
        if (codec == VideoCodecFamily.HEVC) {
            require(format.csd.isNotEmpty()) { "HEVC output format has no csd-0" }
        }
        val media3Format = Format.Builder()
            .setSampleMimeType(mime)
            .setWidth(width)
            .setHeight(height)
            .setFrameRate(fps.toFloat())
            .setInitializationData(format.csd)
            .build()
        // Video always passes a rotation, so an orientation entry is always written for it.
        val init = writeInit(media3Format, rotationDegrees, firstPtsUs, firstSample, firstSync)
        val codecString = when (codec) {
            VideoCodecFamily.HEVC -> {
                // The HEVC string uses the sample entry's own box type as well as its hvcC child,
                // while AV1 uses only the av1C child.
                val entry = Mp4Boxes.sampleEntry(init)
                CodecStrings.hevc(entry.type, Mp4Boxes.sampleEntryChild(init, entry, "hvcC"))
            }
            else -> CodecStrings.av1(Mp4Boxes.sampleEntryChild(init, Mp4Boxes.sampleEntry(init), "av1C"))
        }
        return InitResult(init, codecString)
    }

    override fun audioInit(
        format: CodecOutputFormat,
        firstPtsUs: Long,
        firstSample: ByteArray,
    ): InitResult = audioInit(format, firstPtsUs, firstSample, null)

    /**
     * Overload that also records creation and modification times, both set to the given seconds.
     */
    fun audioInit(
        format: CodecOutputFormat,
        firstPtsUs: Long,
        firstSample: ByteArray,
        creationTimestampSeconds: Long,
    ): InitResult {
        // A negative timestamp fails with IllegalArgumentException before any muxing.
        require(creationTimestampSeconds >= 0)
        return audioInit(
            format,
            firstPtsUs,
            firstSample,
            Mp4TimestampData(creationTimestampSeconds, creationTimestampSeconds),
        )
    }

    private fun audioInit(
        format: CodecOutputFormat,
        firstPtsUs: Long,
        firstSample: ByteArray,
        creationTimes: Mp4TimestampData?,
    ): InitResult {
        // Only the first csd buffer is taken as the AudioSpecificConfig; a missing config, rate or
        // channel count fails with IllegalStateException.
        val asc = format.csd.firstOrNull() ?: error("AAC output format has no AudioSpecificConfig")
        val sampleRate = format.sampleRate ?: error("AAC output format has no sample rate")
        val channelCount = format.channelCount ?: error("AAC output format has no channel count")
        val media3Format = Format.Builder()
            .setSampleMimeType(MediaFormat.MIMETYPE_AUDIO_AAC)
            .setSampleRate(sampleRate)
            .setChannelCount(channelCount)
            .setInitializationData(listOf(asc))
            .build()
        // Audio gets no orientation entry and its first sample is always marked as a key frame.
        val init = writeInit(media3Format, null, firstPtsUs, firstSample, true, creationTimes)
        return InitResult(init, CodecStrings.aac(asc))
    }

    private fun writeInit(
        format: Format,
        rotation: Int?,
        ptsUs: Long,
        sample: ByteArray,
        sync: Boolean,
        creationTimestamp: Mp4TimestampData? = null,
    ): ByteArray {
        val output = ByteArrayOutputStream()
        val muxer = FragmentedMp4Muxer.Builder(output).build()
        // Metadata entries are added before the track, so they are present when the muxer writes
        // its output.
        creationTimestamp?.let(muxer::addMetadataEntry)
        rotation?.let { muxer.addMetadataEntry(Mp4OrientationData(it)) }
        val track = muxer.addTrack(format)
        // The key-frame flag is set only when sync is true; otherwise the flags are zero.
        muxer.writeSampleData(
            track,
            ByteBuffer.wrap(sample),
            BufferInfo(ptsUs, sample.size, if (sync) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0),
        )
        // Closing finishes writing, so the byte array is complete before initOnly keeps just the
        // initialization part.
        muxer.close()
        return Mp4Boxes.initOnly(output.toByteArray())
    }
}

