package video.pose.app.chat

// Always yields null.
internal object ChatSyncNull : () -> Nothing? {
    /**
     * The Nothing? type means the only value it can return is null.
     */
    override operator fun invoke(): Nothing? = null
}
