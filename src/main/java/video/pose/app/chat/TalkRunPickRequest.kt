package video.pose.app.chat

// A request to pick a transcript run, identified by id.
data class TalkRunPickRequest(val id: Long)
