package video.pose.app.ui.summary

/** Who a message came from, and whether a voice part arrived with it. */
data class SummaryMessageLabel(val sender: String, val voice: Boolean)
