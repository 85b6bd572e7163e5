package video.pose.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import video.pose.app.chat.ChatGraph

// Without a chat graph, talk audio is reported as off.
internal class TalkAudioTransform : suspend (FlowCollector<Boolean>, ChatGraph?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Boolean>, graph: ChatGraph?) {
        val audio = graph?.talkAudio ?: flowOf(false)
        // emitAll suspends until the audio flow completes, so this runs as long as talkAudio does.
        collector.emitAll(audio)
    }
}
