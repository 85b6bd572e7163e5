package video.pose.app.chat

/**
 * Default answer source for the composer: always answers with a fixed
 * [ChatAnswer.Unavailable].
 */
class ChatComposerUnavailable {
    /**
     * The question is ignored, so every call returns the same Unavailable value, even for an empty
     * question.
     */
    suspend operator fun invoke(question: String): ChatAnswer.Unavailable = ChatAnswer.Unavailable
}
