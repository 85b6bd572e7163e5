package video.pose.app.ui.talk

/**
 * One @mention chip in the composer text, spanning [start] to [end] and
 * referring to [device].
 */
data class MentionChip(val start: Int, val end: Int, val device: String)
