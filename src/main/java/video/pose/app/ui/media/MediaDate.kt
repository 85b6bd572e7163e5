package video.pose.app.ui.media

/**
 * Preset windows, kept separate from the explicit MediaDateRange.
 */
enum class MediaDate { TODAY, WEEK, MONTH }
