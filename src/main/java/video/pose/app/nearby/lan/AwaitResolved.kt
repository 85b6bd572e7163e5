package video.pose.app.nearby.lan

import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.CompletableDeferred

/** Suspends until [resolved] holds a resolved [NsdServiceInfo] and returns it. */
internal suspend fun awaitResolved(resolved: CompletableDeferred<NsdServiceInfo>): NsdServiceInfo =
	kotlinx.coroutines.coroutineScope { resolved.await() }
