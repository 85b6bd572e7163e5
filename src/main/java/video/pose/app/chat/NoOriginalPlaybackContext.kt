package video.pose.app.chat

/**
 * Ignores the key and always returns null; Nothing? admits no other value.
 */
internal object NoOriginalPlaybackContext : (String) -> Nothing? {
    override fun invoke(
        key: String,
    ): Nothing? {
        return null
    }
}
