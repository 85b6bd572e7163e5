package video.pose.app.ui.calls

/** What a call card's menu can do with its calls: delete them, quote one, select several. */
class CallEntryActions(
    val delete: (List<String>) -> Unit,
    val quote: ((String) -> Unit)? = null,
    val select: ((List<String>) -> Unit)? = null,
)
