package video.pose.app.nearby.aware

import android.net.wifi.aware.PublishDiscoverySession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Await the publish session, but never indefinitely: gives null if it is not
 * started within five seconds.
 */
internal suspend fun publishStartTimeout(
    started: CompletableDeferred<PublishDiscoverySession?>,
): PublishDiscoverySession? = withTimeoutOrNull(5_000L) { started.await() }
