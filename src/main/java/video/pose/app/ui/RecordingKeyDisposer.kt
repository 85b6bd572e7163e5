package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult

// Clears the recording key when the effect is disposed.
class RecordingKeyDisposer(private val onRecordingKey: (Any?) -> Unit) : DisposableEffectResult {
            override fun dispose() {
                // Passing null tells the receiver that no recording key is active.
                onRecordingKey(null)
            }
        }
