package video.pose.app.summary

/** A display-name replacement the server sends with the chat log: [from] is shown as [to]. */
data class ChatAlias(val from: String, val to: String)
