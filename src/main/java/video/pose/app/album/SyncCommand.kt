/*
 * Bundles optional dial actions into one command; each default leaves that action out.
 */
package video.pose.app.album

/** One instruction for the dial. */
data class SyncCommand(
    val pause: Boolean = false,
    val seekToUs: Long? = null,
    val armAtServerMs: Long? = null,
    val play: Boolean = false,
    val rate: Float? = null,
) {
    /**
     * True only when every field still holds its default.
     */
    val idle get() = this == SyncCommand()
}
