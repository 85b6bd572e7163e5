/*
 * Enumerates the source encodings, serialized as lowercase strings; parse falls back to H264 for
 * anything it cannot match.
 */
package video.pose.core.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 片源编码格式(不是画质/分辨率——两者正交,'2K HEVC' '1080P H.264')。 */
@Serializable
enum class VideoCodec {
    @SerialName("h264") H264,
    @SerialName("hevc") HEVC;

    /**
     * parse matches enum names, so " Hevc " gives HEVC, while null or "av1" gives H264.
     */
    companion object {
        /** 宽松解析(忽略大小写与首尾空白):空/未知值=H.264。 */
        fun parse(name: String?): VideoCodec =
            entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) } ?: H264
    }
}
