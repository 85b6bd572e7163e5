package video.pose.app.chat

/**
 * One message to push: its id, envelope and signature.
 */
data class ChatPushMessage(val id: String, val envelope: String, val sig: String)
