package video.pose.app.ui.album

/**
 * The two states the session-mark icon takes: whether it is usable at all ([enabled]) and
 * whether the card is ready for marking ([ready]).
 */
data class MarkAffordance(val enabled: Boolean, val ready: Boolean)
