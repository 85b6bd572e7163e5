/*
 * Feeds each emitted chat source list to the transcripts controller, stopping it on null.
 */
package video.pose.app.ui.talk

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.speech.SpeechSource
import video.pose.app.speech.SpeechTranscriptsController

internal class ChatSourcesCollector(
    private val transcripts: SpeechTranscriptsController,
) : FlowCollector<List<SpeechSource.Chat>?> {
    override suspend fun emit(sources: List<SpeechSource.Chat>?) {
        // Null means nothing may be shown, while an empty list is still passed to setVisible.
        if (sources == null) {
            transcripts.stop()
        } else {
            transcripts.setVisible(sources)
        }
    }
}
