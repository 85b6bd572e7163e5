/*
 * Stops the speech transcripts controller when the effect leaves composition. With a null
 * controller, dispose does nothing.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import video.pose.app.speech.SpeechTranscriptsController

internal class TranscriptsDisposeEffect(
    private val annotationTranscripts: SpeechTranscriptsController?,
) : DisposableEffectResult {
    override fun dispose() {
        annotationTranscripts?.stop()
    }
}
