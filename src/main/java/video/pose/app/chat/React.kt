package video.pose.app.chat

/** Sends an emoji reaction to a message. */
suspend fun ChatComposer.react(
    messageId: String,
    emoji: String?,
    group: String,
    generation: Long,
): ChatMeta.Sent = sendReact(messageId, emoji, group, generation)
