/*
 * Immutable record pairing an audio AU reference with presentation time, byte count and codec
 * config digest.
 */
package video.pose.core.media

data class AudioOutputAu(
    val ref:AudioAuRef,
    val presentationUs:Long,
    val byteCount:Long,
    val codecConfigDigest:String,
)
