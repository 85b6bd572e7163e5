package video.pose.app.calls

/** Caption entries for a call, with the feed's epoch and an optional sequence number. */
data class CaptionsFeed(
    val callId: String,
    val epoch: Long,
    val entries: List<ServerEntry>?,
    val seq: Long?,
)
