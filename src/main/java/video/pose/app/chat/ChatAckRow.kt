package video.pose.app.chat

/** A stored ack of a message from a peer. */
data class ChatAckRow(val owner: String, val peer: String, val messageId: String)
