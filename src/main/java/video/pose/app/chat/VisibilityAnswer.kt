/*
 * Enumerates the closed set of outcomes a channel-visibility request can end in, so callers can
 * match on them exhaustively.
 */
package video.pose.app.chat

/** Outcome of a channel-visibility request. */
sealed interface VisibilityAnswer {
    data class Value(val value: ChannelVisibility) : VisibilityAnswer
    object Refused : VisibilityAnswer
    data class Conflict(val current: ChannelVisibility) : VisibilityAnswer
    object Unavailable : VisibilityAnswer
    object NeedNetwork : VisibilityAnswer
}
