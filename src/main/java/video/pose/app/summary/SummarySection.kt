package video.pose.app.summary

/** A named block of summary lines. */
class SummarySection(val name: String, val lines: List<String>)
