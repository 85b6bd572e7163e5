package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult

import video.pose.app.rider.RiderReplay

/**
 * Returned from a DisposableEffect; runs when the effect leaves composition or restarts.
 */
class RemoteReplayDisposer(private val replay: RiderReplay) : DisposableEffectResult {
    // Detaches the replay from its surface.
    override fun dispose() { replay.attachSurface(null) }
}
