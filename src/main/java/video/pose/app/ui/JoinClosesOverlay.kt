package video.pose.app.ui

import video.pose.app.chat.JoinInput

/**
 * Whether a join of [joined] closes a Join overlay opened on [input]. A token names its channel, so only a join of
 * that channel closes it; a code, a link or a video names none, so the join it started does.
 */
internal fun joinClosesOverlay(input: JoinInput?, joined: String): Boolean =
    (input as? JoinInput.Token)?.let { it.channel == joined } ?: true
