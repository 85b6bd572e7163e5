/*
 * Progress snapshot: a stage name plus optional, nullable numeric fields.
 */
package video.pose.app.calls

data class ReplayProgress(
    val stage: String,
    val percent: Int?,
    val etaSec: Int? = null,
    val queuedAhead: Int? = null,
    val overall: Int? = null,
)
