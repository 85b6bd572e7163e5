/*
 * Immutable day summary page state; seven fields must be given, while version and waiting default
 * to 0, edited to false, and editedBy, editedAt and progress to null.
 */
package video.pose.app.summary

data class DaySummaryPage(
    val content: DaySummaryContent,
    val counts: DaySummaryCounts?,
    val language: String?,
    val stale: Boolean,
    val pendingVoice: Int,
    val updating: Boolean,
    val updatedAt: Long,
    val version: Long = 0,
    val edited: Boolean = false,
    val editedBy: String? = null,
    val editedAt: Long? = null,
    val progress: Int? = null,
    val waiting: Int = 0
)
