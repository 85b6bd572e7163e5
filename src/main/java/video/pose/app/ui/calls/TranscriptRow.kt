package video.pose.app.ui.calls

import video.pose.app.calls.TranscriptEntry

/** One transcript line for display, with a flag for whether it shows a header. */
data class TranscriptRow(val entry: TranscriptEntry, val header: Boolean)
