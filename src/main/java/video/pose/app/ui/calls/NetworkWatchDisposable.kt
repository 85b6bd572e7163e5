package video.pose.app.ui.calls

import androidx.compose.runtime.DisposableEffectResult
import video.pose.app.calls.CallNetworkWatch

/** Dispose side of the network watcher: close it on leaving composition. */
class NetworkWatchDisposable(private val watch: CallNetworkWatch?) : DisposableEffectResult {
    override fun dispose() {
        // A null watch makes dispose a no-op.
        watch?.close()
    }
}
