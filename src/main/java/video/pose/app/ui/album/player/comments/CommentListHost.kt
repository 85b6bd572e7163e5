package video.pose.app.ui.album.player.comments

/**
 * What the comment list needs from its parent: the player's handoffs, one UI effect, and
 * facts about whether the surface is interactive.
 */
interface CommentListHost {
    /**
     * Callers pass text already chosen with t.
     */
    fun toast(text: String)

    /** Jump to the item's anchored moment. */
    fun seek(item: CommentItem)

    /** Hand the item's video to the player. */
    fun play(item: CommentItem)

    /** Start a reply to [item]. */
    fun reply(item: CommentItem)

    /**
     * Whether a composer is showing; a host that doesn't override this reports none.
     */
    fun composerOpen(): Boolean = false

    /** Where the playhead is now; null when there is no frame to move to. */
    fun currentMoment(): PlayheadMoment?

    /** Whether taps and menus may seek the video. */
    fun canNavigate(): Boolean = true

    /** Forget the last navigable seek. */
    fun cancelSeek() {}

    /** Display name of a camera angle for messages; null when there is none. */
    fun angleName(cameraId: String): String? = null
}
