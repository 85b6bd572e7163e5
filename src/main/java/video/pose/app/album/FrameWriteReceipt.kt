package video.pose.app.album

/**
 * 帧写入回执：写入令牌 [token]、写入前的帧 [before]、写入后的帧 [after]，
 * 以及被替换的内容 [replaced]（可空）。
 */
data class FrameWriteReceipt(
    val token: String,
    val before: ClipFrame?,
    val after: ClipFrame?,
    val replaced: String? = null,
)
