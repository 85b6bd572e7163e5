package video.pose.app.chat

/**
 * A has-read / is-typing signal inside one conversation.
 *
 * [through] is the newest message the peer has read, when given.
 */
data class ChatSignal(val kind: String, val from: String, val through: Long?) {
    companion object {
        /**
         * Nothing in the class restricts kind to these two values.
         */
        const val READ = "read"
        const val TYPING = "typing"
    }
}
