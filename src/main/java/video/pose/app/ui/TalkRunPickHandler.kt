package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import video.pose.app.chat.ChatGraph
import video.pose.app.chat.TalkRunPickRequest

// A run-pick request is pending: mark it handled and switch to the clip pick screen.
fun talkRunPickHandler(
    talkVm: ChatGraph.TalkViewModel?,
    talkRunPickRequest: State<TalkRunPickRequest?>,
    screenState: MutableState<Screen>,
) {
    // Both a view model and a pending request are needed. With either missing, nothing changes.
    if (talkVm == null) return
    if (talkRunPickRequest.value == null) return
    talkVm.runPickRequestHandled()
    screenState.value = Screen.PICK_CLIP_FOR_TALK
}
