package video.pose.app.album

/** 带框海报：标识、图片字节与对应的 framed_seq。 */
data class FramedPoster(val id: String, val bytes: ByteArray, val framedSeq: Long)
