package video.pose.app.chat

/** A sample's raw bytes and its presentation time in microseconds. */
class ClipSample(val bytes: ByteArray, val ptsUs: Long)
