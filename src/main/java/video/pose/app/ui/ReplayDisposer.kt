/*
 * Closes the rider replay, if one was supplied, when the Compose effect is disposed.
 */
package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult
import video.pose.app.rider.RiderReplay

class ReplayDisposer(private val replay: RiderReplay?) : DisposableEffectResult {
                    override fun dispose() {
                        // A null replay makes disposal a no-op.
                        replay?.close()
                    }
                }
