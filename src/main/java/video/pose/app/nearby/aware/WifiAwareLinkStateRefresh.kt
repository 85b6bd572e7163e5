/*
 * Runs a state-changed refresh, then keeps the queued flag set for one more second so broadcasts
 * in that window are dropped; finally clears it even on cancellation.
 */
package video.pose.app.nearby.aware

import kotlinx.coroutines.delay

internal class WifiAwareLinkStateRefresh(private val link: WifiAwareLink) {
        suspend operator fun invoke() {
            try {
                link.refresh("state-changed")
                delay(1_000)
            } finally {
                link.stateRefreshQueued.set(false)
            }
        }
    }
