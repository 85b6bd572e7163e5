package video.pose.app.ui.album.player.comments

/**
 * Everything the viewer has to provide to the composer.
 */
interface ComposerHost {

    fun atAnchor(anchor: ComposerMoment): Boolean

    /**
     * Hosts whose seek cannot be interrupted may keep cancelSeek's default, which does nothing.
     */
    fun seekToAnchor(anchor: ComposerMoment)

    /** Stop the seek if one is in flight. */
    fun cancelSeek() {}

    fun startTake(anchor: ComposerMoment, attempt: Int)

    fun finishTake()

    fun draw(draft: ComposerDraft)

    fun playTake(take: TakeResult)

    fun abandonTake(ref: String)

    fun notice(text: String)

    fun legacyVoiceover()

    fun sent(ref: ThreadRef?)

    /** The reply target's name; null by default. */
    fun replyName(ref: ThreadRef): String? = null
}
