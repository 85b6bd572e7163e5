/*
 * Holds one stored day summary record: its language, caption status, optional reason, source
 * language, content and counts, plus its update time, version and edit details.
 */
package video.pose.app.summary

import video.pose.app.captions.CaptionStatus

data class DaySummaryRow(
    val lang: String?,
    val status: CaptionStatus,
    val reason: String?,
    val sourceLang: String?,
    val summary: DaySummaryContent?,
    val counts: DaySummaryCounts?,
    val updatedAt: Long,
    val version: Long = 0,
    val edited: Boolean = false,
    val editedBy: String? = null,
    val editedAt: Long? = null,
)
