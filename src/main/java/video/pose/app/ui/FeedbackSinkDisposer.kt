package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult

// Closes the recording feedback sink when the effect leaves the composition.
class FeedbackSinkDisposer(private val feedbackSink: AndroidRecordingFeedback) : DisposableEffectResult {
                /**
                 * Compose runs this once, when the effect leaves composition or its keys change.
                 */
                override fun dispose() {
                    feedbackSink.close()
                }
            }
