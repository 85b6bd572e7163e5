package video.pose.app.chat

/** One page of the Recently Deleted bin. [next] is the cursor for the following page,
 *  or `null` when there is none. */
data class BinPage(val items: List<BinItem>, val next: String?)
