package video.pose.app.chat

/**
 * A message is terminally refused when it is in state `"refused"`, or in state `"uploaded"`
 * without a server sequence number.
 */
fun ChatMessageRow.terminallyRefused() =
    state == "refused" || (state == "uploaded" && serverSeq == null)
