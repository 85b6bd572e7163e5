package video.pose.app.summary

import java.time.LocalDate

/** The (group, day) summary the chat is opened for. */
data class ChatTarget(
    val group: String,
    val day: LocalDate,
    val window: DayWindow,
    val page: DaySummaryPage?,
    val sourceLang: String?,
    val canMake: Boolean = false,
    val stored: Boolean = true
)
