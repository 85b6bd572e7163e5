/*
 * Wire constants: largest safe integer, thread protocol version label, request header.
 */
package video.pose.app.album.threads

/** Largest safe integer, 2^53 - 1. */
const val MAX_SAFE: Long = (1L shl 53) - 1

const val VIDEO_THREADS_V = "video-threads-v2"

val VIDEO_THREADS_HEADER = mapOf("X-Pose-Video-Threads" to "v2")
