package video.pose.app.ui.album.player.comments

/** The player's answer to a take lookup. */
sealed interface TakeLookup {
    data object Gone : TakeLookup
    data object Finishing : TakeLookup
    /**
     * Held and EditOwed carry the same payload; only the case tells them apart.
     */
    data class Held(val take: TakeResult) : TakeLookup
    data class EditOwed(val take: TakeResult) : TakeLookup

    /** Submitted wire fields of a sent take. */
    data class Sent(
        val caption: String,
        val mentions: List<String>,
        val replyTo: ThreadRef?,
    ) : TakeLookup
}
