/*
 * Cut range of one input path, given by start and end times within that input.
 */
package video.pose.app.album

data class TrimCut(
    val inputPath: String,
    val inputFromUs: Long,
    val inputToUs: Long,
)
