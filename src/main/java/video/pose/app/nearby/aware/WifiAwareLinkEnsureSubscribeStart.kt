/*
 * Waits at most 5 s for the subscribe start callback, returning null on timeout or when the
 * callback reported a config failure.
 */
package video.pose.app.nearby.aware

import android.net.wifi.aware.SubscribeDiscoverySession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

internal class WifiAwareLinkEnsureSubscribeStart(private val started: CompletableDeferred<SubscribeDiscoverySession?>) {
        suspend operator fun invoke(): SubscribeDiscoverySession? =
            withTimeoutOrNull(5_000) { started.await() }
    }
