package video.pose.app.ui.album

/**
 * What a draw cell puts in the hand: a mark tool of a given kind, or text.
 */
internal sealed interface PhoneDrawPick {
    /**
     * Holds a mark tool of [kind]; two picks are equal when their kinds match.
     */
    data class Tool(val kind: MarkKind) : PhoneDrawPick

    /** Places text over the picture. */
    data object Text : PhoneDrawPick
}
