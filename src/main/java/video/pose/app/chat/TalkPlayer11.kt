package video.pose.app.chat

/**
 * Ignores the key and always returns null; Nothing? admits no other value.
 */
internal object TalkPlayer11 : (String) -> Nothing? {
    override fun invoke(
        key: String,
    ): Nothing? {
        return null
    }
}
