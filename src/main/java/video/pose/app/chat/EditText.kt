package video.pose.app.chat

// Sends an edit of a message's text.
suspend fun editText(sender: ChatComposer, group: String, generation: Long, messageId: String, text: String): ChatMeta.Sent =
    sender.sendEdit(messageId, text, group, generation)
