package video.pose.app.chat

/** How a comparison send ended: [Stored] with the message id, or [Refused] with the reason. */
sealed interface TalkComparisonSendResult {
    data class Stored(val messageId: String) : TalkComparisonSendResult
    data class Refused(val reason: String) : TalkComparisonSendResult
}
