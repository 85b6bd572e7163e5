package video.pose.app.chat

/**
 * Default sink that discards the given payload.
 */
object ChatComposerIgnore {
    /**
     * The stamp is dropped, and null is returned to satisfy the Void? return type.
     */
    operator fun invoke(ts: String): Void? = null
}
