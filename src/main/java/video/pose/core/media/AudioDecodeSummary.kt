/*
 * Records one decoder's output for a capture: frames per access unit, removed delay and padding,
 * and total output frames.
 */
package video.pose.core.media

data class AudioDecodeSummary(
    val codecEpoch: String,
    val decoderConfigDigest: String,
    val decodedFramesPerAu: List<Long>,
    val removedDelayFrames: Long?,
    val removedPaddingFrames: Long?,
    val outputFrames: Long,
)
