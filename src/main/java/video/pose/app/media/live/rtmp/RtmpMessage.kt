package video.pose.app.media.live.rtmp

/** A complete RTMP message reassembled from its chunks. */
class RtmpMessage(
    val csid: Int,
    val type: Int,
    val streamId: Int,
    val timestampMs: Long,
    val payload: ByteArray,
) {
    /**
     * Only the payload size is printed, never its bytes.
     */
    override fun toString(): String = "RtmpMessage(csid=$csid, type=$type, streamId=$streamId, ts=$timestampMs, ${payload.size} B)"
}
