package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult

import video.pose.app.rider.RiderReplay

/**
 * Effect cleanup; attaching null detaches the surface when the effect is disposed.
 */
class ReplaySurfaceDisposer(private val replay: RiderReplay) : DisposableEffectResult {
    // Detaches the replay from its surface.
    override fun dispose() { replay.attachSurface(null) }
}
