package video.pose.app.album

/** A processed frame received over the wire: the clip frame, its sequence
 *  number, and an optional read fence for it. */
data class RemoteFrame(
    val value: ClipFrame?,
    val seq: Long,
    val readFence: FrameReadFence? = null,
)
