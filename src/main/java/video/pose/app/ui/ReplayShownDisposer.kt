/*
 * Marks the replay as shown when its Compose effect is disposed.
 */
package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult

import video.pose.app.rider.RiderReplay

class ReplayShownDisposer(private val replay: RiderReplay) : DisposableEffectResult {
    override fun dispose() { replay.shown = true }
}
