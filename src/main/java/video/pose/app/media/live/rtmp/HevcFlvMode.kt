package video.pose.app.media.live.rtmp

/**
 * How HEVC is signalled in the FLV video tag. [ENHANCED] is the Enhanced-RTMP FourCC header;
 * [CODEC_ID_12] is the legacy CodecID 12 form. H.264 always uses CodecID 7 regardless of this setting.
 */
enum class HevcFlvMode { ENHANCED, CODEC_ID_12 }
