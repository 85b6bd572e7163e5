package video.pose.app.chat

// The bin shown for a group: its items, and whether a load is running or
// has failed.
data class ChatBinState(
    val group: String? = null,
    val items: List<BinItem> = emptyList(),
    val loading: Boolean = false,
    val failed: Boolean = false,
)
