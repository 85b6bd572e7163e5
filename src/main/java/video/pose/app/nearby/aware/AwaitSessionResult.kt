package video.pose.app.nearby.aware

import android.net.wifi.aware.WifiAwareSession
import kotlinx.coroutines.CompletableDeferred

/** Waits for the attach callback to deliver a session, or null when the attach failed. */
internal suspend fun awaitSessionResult(result: CompletableDeferred<WifiAwareSession?>): WifiAwareSession? = result.await()
