package video.pose.app.summary

/** The shared link of a day, if any. */
data class SummaryShareStatus(val link: SummaryShareLink?)
