package video.pose.app.media

import android.media.MediaCodecInfo
import android.media.MediaFormat
import video.pose.core.media.EncoderRequest
import video.pose.core.media.VideoCodecFamily

/**
 * Encoder-configuration policies: [EXPLICIT_LEVEL] forces an explicit profile/level for the
 * requested stream shape, [ENCODER_DEFAULT] submits none and leaves the choice to the encoder.
 */
enum class EncoderConfiguration(val id: String) {
    /** Force the explicit profile/level for the requested shape. */
    EXPLICIT_LEVEL("explicit-level-v1"),

    /** Submit no profile/level; the encoder uses its own default. */
    ENCODER_DEFAULT("encoder-default-v1"),
    ;

    /**
     * Forces the explicit profile/level on [format]; [ENCODER_DEFAULT] submits none. Throws for a
     * shape with no explicit level, so the path never silently runs unconfigured.
     */
    fun applyTo(format: MediaFormat, codec: VideoCodecFamily, width: Int, height: Int, fps: Int) {
        // ENCODER_DEFAULT leaves format untouched, so the encoder picks profile and level.
        if (this == ENCODER_DEFAULT) return
        // forSpec returns null for a shape without an explicit level; that becomes an exception,
        // not an unconfigured format.
        val request = EncoderRequest.forSpec(codec, width, height, fps)
            ?: throw IllegalArgumentException("no explicit encoder level for ${codec.mime} ${width}x$height@$fps")
        // Both integers are resolved before any key is set, so a missing constant throws with
        // format unchanged.
        val (profile, level) = platformProfileLevel(request)
        format.setInteger(MediaFormat.KEY_PROFILE, profile)
        format.setInteger(MediaFormat.KEY_LEVEL, level)
    }

    /**
     * What this configuration requests: the explicit level's codec string plus its description,
     * "unspecified" for [ENCODER_DEFAULT], or "none" when the shape has no explicit level.
     */
    fun requested(codec: VideoCodecFamily, width: Int, height: Int, fps: Int): String = when (this) {
        ENCODER_DEFAULT -> "unspecified"
        // Spaces in the description become commas, e.g. "a b" is written "a,b".
        EXPLICIT_LEVEL -> EncoderRequest.forSpec(codec, width, height, fps)
            ?.let { "${it.codecString}(${it.describe().replace(' ', ',')})" }
            ?: "none"
    }

    companion object {
        /** Version of the whole recording-encode policy. */
        const val POLICY_ID = "enc-v2"

        /** Order in which the configurations are probed. */
        val PROBE_ORDER = listOf(EXPLICIT_LEVEL, ENCODER_DEFAULT)

        /**
         * Returns null for an unknown id instead of throwing like valueOf.
         */
        fun of(id: String): EncoderConfiguration? = entries.find { it.id == id }

        /** Integers of a request the platform has constants for; closed shapes only. */
        internal fun platformProfileLevel(request: EncoderRequest): Pair<Int, Int> {
            // Returning Nothing lets this call stand as any when branch.
            fun unknown(): Nothing =
                throw IllegalArgumentException("no platform constant for encoder request ${request.codecString}")
            return when (request.codec) {
                VideoCodecFamily.H264 -> Pair(
                    when (request.profile) {
                        // H.264 profile_idc: 66 Baseline, 77 Main, 100 High.
                        66 -> MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                        77 -> MediaCodecInfo.CodecProfileLevel.AVCProfileMain
                        100 -> MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                        else -> unknown()
                    },
                    when (request.level) {
                        // H.264 level_idc is ten times the level, e.g. 31 is level 3.1.
                        30 -> MediaCodecInfo.CodecProfileLevel.AVCLevel3
                        31 -> MediaCodecInfo.CodecProfileLevel.AVCLevel31
                        32 -> MediaCodecInfo.CodecProfileLevel.AVCLevel32
                        40 -> MediaCodecInfo.CodecProfileLevel.AVCLevel4
                        41 -> MediaCodecInfo.CodecProfileLevel.AVCLevel41
                        42 -> MediaCodecInfo.CodecProfileLevel.AVCLevel42
                        51 -> MediaCodecInfo.CodecProfileLevel.AVCLevel51
                        else -> unknown()
                    },
                )
                VideoCodecFamily.HEVC -> {
                    // Only Main profile, Main tier, 8-bit maps; anything else throws.
                    if (request.profile != 1 || request.highTier || request.bitDepth != 8) unknown()
                    Pair(
                        MediaCodecInfo.CodecProfileLevel.HEVCProfileMain,
                        when (request.level) {
                            // HEVC level_idc is thirty times the level, e.g. 93 = 3.1 × 30.
                            90 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel3
                            93 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31
                            120 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4
                            123 -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41
                            else -> unknown()
                        },
                    )
                }
                VideoCodecFamily.AV1 -> {
                    // Only profile 0, Main tier, 8-bit maps; anything else throws.
                    if (request.profile != 0 || request.highTier || request.bitDepth != 8) unknown()
                    Pair(
                        MediaCodecInfo.CodecProfileLevel.AV1ProfileMain8,
                        when (request.level) {
                            // AV1 seq_level_idx: 4 is 3.0, 5 is 3.1, 8 is 4.0, 9 is 4.1.
                            4 -> MediaCodecInfo.CodecProfileLevel.AV1Level3
                            5 -> MediaCodecInfo.CodecProfileLevel.AV1Level31
                            8 -> MediaCodecInfo.CodecProfileLevel.AV1Level4
                            9 -> MediaCodecInfo.CodecProfileLevel.AV1Level41
                            else -> unknown()
                        },
                    )
                }
            }
        }
    }
}
