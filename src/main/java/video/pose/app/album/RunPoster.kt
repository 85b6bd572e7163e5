package video.pose.app.album

/** 一个 run 的 poster：[bytes] 图像字节，[framed] 可选的相框产物。 */
data class RunPoster(
    val id: String,
    val bytes: ByteArray,
    val framed: FramedPoster? = null,
)
