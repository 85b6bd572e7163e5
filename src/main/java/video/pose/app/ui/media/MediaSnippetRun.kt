package video.pose.app.ui.media

/** One run of a search snippet: literal text and whether it is a query hit. */
data class MediaSnippetRun(val text: String, val hit: Boolean)
