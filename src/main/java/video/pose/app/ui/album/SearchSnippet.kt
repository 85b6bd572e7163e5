package video.pose.app.ui.album

/** A search hit's text with the ranges to highlight in it. */
data class SearchSnippet(
    val text: String,
    val marks: List<Pair<Int, Int>>,
)
