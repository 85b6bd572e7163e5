/*
 * Hands a pending run-open request to the opener once a talk view model exists; without a view
 * model or a request it does nothing.
 */
package video.pose.app.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.chat.ChatGraph
import video.pose.app.chat.TalkRunOpenRequest
import video.pose.app.ui.talk.TalkRunOpener

/**
 * Marks the pending run-open request as handled, then opens it in [scope].
 */
internal suspend fun talkRunOpenEffect(
    talkVm: ChatGraph.TalkViewModel?,
    scope: CoroutineScope,
    runOpenRequest: State<TalkRunOpenRequest?>,
    opener: TalkRunOpener,
) {
    val vm = talkVm ?: return
    val request = runOpenRequest.value ?: return
    vm.runOpenHandled()
    // Uses the request value captured above rather than rereading the state after it is marked
    // handled.
    scope.launch { talkRunOpen(opener, request) }
}
