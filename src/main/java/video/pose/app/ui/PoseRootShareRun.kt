/*
 * Suspending callable that shares a run through the talk view model, passing null for the two
 * middle arguments and forwarding expect.
 */
package video.pose.app.ui

import kotlin.Pair

import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.ChatGraph

internal class PoseRootShareRun(private val talkVm: ChatGraph.TalkViewModel) {
    suspend operator fun invoke(run: ChatEnvelope.Run, expect: Pair<String, Long>?) =
        talkVm.shareRun(run, null, null, expect)
}
