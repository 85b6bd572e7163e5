package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult
import video.pose.app.ui.album.compare.CompareGroupController

// Detaches the gesture callback from the compare controller on disposal.
class CompareGroupDisposer(private val controller: CompareGroupController?) : DisposableEffectResult {
            override fun dispose() {
                // With a null controller this does nothing; otherwise the gesture callback is
                // cleared.
                controller?.onGesture = null
            }
        }
