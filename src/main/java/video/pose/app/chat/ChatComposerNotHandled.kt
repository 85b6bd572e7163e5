package video.pose.app.chat

/**
 * Default predicate that never handles a message: always answers `false`.
 */
class ChatComposerNotHandled {
    /**
     * Every message, empty or not, counts as not handled.
     */
    suspend operator fun invoke(msg: String): Boolean = false
}
