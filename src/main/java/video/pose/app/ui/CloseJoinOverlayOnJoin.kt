package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.ui.talk.TalkJoinState

/** A joined group closes an open Join overlay when [joinClosesOverlay] matches its input. */
internal suspend fun closeJoinOverlayOnJoin(
    talkJoinState: State<TalkJoinState>,
    peopleOverlay: MutableState<PeopleOverlay?>,
) {
    // Nothing happens until a group has been joined.
    val joined = talkJoinState.value.joinedGroup ?: return
    // Other overlays, or none, stay as they are.
    val overlay = peopleOverlay.value as? PeopleOverlay.Join ?: return
    if (joinClosesOverlay(overlay.input, joined)) peopleOverlay.value = null
}
