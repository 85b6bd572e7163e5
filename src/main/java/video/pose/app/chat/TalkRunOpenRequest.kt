package video.pose.app.chat

// A request to open one transcript run; channel is optional.
data class TalkRunOpenRequest(
    val run: ChatEnvelope.Run,
    val id: Long,
    val channel: String? = null,
)
