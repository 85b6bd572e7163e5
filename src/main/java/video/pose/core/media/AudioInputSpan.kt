/*
 * Immutable record of a run of input frames within one codec epoch; equality compares all five
 * fields.
 */
package video.pose.core.media

data class AudioInputSpan(
    val codecEpoch:String,
    val firstInputFrame:Long,
    val frameCount:Long,
    val physicalFirstFrame:Long,
    val inputPtsUs:Long,
)
