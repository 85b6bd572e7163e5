package video.pose.app.ui.talk

/**
 * Emoji reactions under a message. [actors] are the peer keys who reacted with this emoji;
 * [mine] tells whether we reacted.
 */
data class TalkReaction(val emoji: String, val actors: List<String>, val mine: Boolean) {
    /**
     * Counts entries in actors, so a key listed twice counts twice.
     */
    val count: Int get() = actors.size
}
