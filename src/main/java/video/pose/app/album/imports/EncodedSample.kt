package video.pose.app.album.imports

/**
 * One compressed sample handed to a muxer: presentation time, codec
 * buffer flags and payload bytes.
 */
class EncodedSample(val ptsUs: Long, val flags: Int, val bytes: ByteArray)
