package video.pose.app.chat

/** Maps no send outcome to a notice. */
internal val IgnoreSentMeta: (ChatMeta.Sent) -> Nothing? = { null }
