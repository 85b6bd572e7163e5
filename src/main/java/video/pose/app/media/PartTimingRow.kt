/*
 * Per-part timing record; every field except partSequence is nullable.
 */
package video.pose.app.media

data class PartTimingRow(
    val partSequence: Long,
    val provenance: String?,
    val policyVersion: Int?,
    val errorBoundUs: Long?,
    val reason: String?,
)
