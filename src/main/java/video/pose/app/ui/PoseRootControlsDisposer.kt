/*
 * Compose dispose result that closes the remote viewfinder controls when disposed; null controls
 * do nothing.
 */
package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult

import video.pose.app.rider.RemoteViewfinderControls

internal class PoseRootControlsDisposer(
    private val remoteControls: RemoteViewfinderControls?,
) : DisposableEffectResult {
    override fun dispose() {
        remoteControls?.close()
    }
}
