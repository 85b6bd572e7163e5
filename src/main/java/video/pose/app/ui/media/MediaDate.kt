package video.pose.app.ui.media

/**
 * Preset windows, kept separate from the explicit MediaDateRange.
 */
enum class MediaDate { TODAY, WEEK, MONTH }

/** The chip label of a preset window. */
internal fun dateLabel(date: MediaDate): String = when (date) {
    MediaDate.TODAY -> video.pose.app.ui.t("Today", "今天")
    MediaDate.WEEK -> video.pose.app.ui.t("This week", "本周")
    MediaDate.MONTH -> video.pose.app.ui.t("This month", "本月")
}
