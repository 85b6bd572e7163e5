package video.pose.app.album.imports

import android.media.MediaCodecInfo

/**
 * AVC levels an import encode may target; [level] is the MediaCodec
 * constant and [code] its printable form.
 */
enum class ImportAvcLevel(val level: Int, val code: String) {
    /**
     * Entries rise in level order, so reordering them changes ordinal and compareTo results.
     */
    LEVEL_4_2(MediaCodecInfo.CodecProfileLevel.AVCLevel42, code = "4.2"),
    LEVEL_5_1(MediaCodecInfo.CodecProfileLevel.AVCLevel51, code = "5.1"),
    LEVEL_5_2(MediaCodecInfo.CodecProfileLevel.AVCLevel52, code = "5.2"),
}
