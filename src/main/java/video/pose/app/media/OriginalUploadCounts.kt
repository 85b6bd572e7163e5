/*
 * Derives upload summary figures from raw counts.
 */
package video.pose.app.media

data class OriginalUploadCounts(
    val runnable: Long,
    val waitingSource: Long,
    val strandedSource: Long,
    val verified: Long,
    val total: Long,
) {
    val unreceipted = total - verified
    /**
     * Example: total 10, verified 4, runnable 3, waiting 2, stranded 1 gives 6 − 3 − 1 = 2.
     */
    val attention = unreceipted - runnable - (waitingSource - strandedSource)
}
