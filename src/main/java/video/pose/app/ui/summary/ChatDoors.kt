/*
 * Collects open callbacks for chat; openMemory may be null, and by default dateOf returns null for
 * any input.
 */
package video.pose.app.ui.summary

import java.time.LocalDate

import video.pose.app.summary.DaySummaryLink

class ChatDoors(
    val openLink: (DaySummaryLink) -> Unit,
    val openDay: (Long) -> Unit,
    val makeNow: () -> Unit = {},
    val openMemory: (() -> Unit)? = null,
    val dateOf: (Long) -> LocalDate? = { null },
)
