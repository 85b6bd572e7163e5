/*
 * Compose dispose result that closes the rider preview when disposed; a null preview does nothing.
 */
package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult

import video.pose.app.rider.RiderPreview

internal class PoseRootPreviewDisposer(
    private val remotePreview: RiderPreview?,
) : DisposableEffectResult {
    override fun dispose() {
        remotePreview?.close()
    }
}
