/*
 * Collects chat sources derived from two Compose states into the transcripts controller until
 * cancelled, then stops it.
 */
package video.pose.app.ui.talk

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import video.pose.app.speech.SpeechSource
import video.pose.app.speech.SpeechTranscriptsController
import video.pose.app.ui.FrameAdmission

internal suspend fun collectChatSources(
    transcripts: SpeechTranscriptsController,
    frameAdmission: State<FrameAdmission?>,
    speechDesired: State<List<SpeechSource.Chat>?>,
) {
    val speechSources = snapshotFlow {
        // Null when admission disallows; a null admission passes desired sources through.
        if (frameAdmission.value?.allows() == false) null else speechDesired.value
    }.distinctUntilChanged()
    try {
        speechSources.collect(ChatSourcesCollector(transcripts))
    } finally {
        // Runs on cancellation or failure as well.
        transcripts.stop()
    }
}
