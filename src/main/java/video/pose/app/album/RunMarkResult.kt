/*
 * Pairs a RunMarkOp with its optional mark, sequence number and error text.
 */
package video.pose.app.album

data class RunMarkResult(
    val op: RunMarkOp,
    val mark: RunMarkWire?,
    val seq: Long?,
    val error: String?
)
