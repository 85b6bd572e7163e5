package video.pose.app.album.demos

import android.content.Context
import android.net.ConnectivityManager

enum class DemoOpenRoute {
    LOCAL,
    STREAM,
    COPY_FIRST, // make a copy before opening
}

// Chooses how a demo is opened: an OFFLINE copy opens locally; otherwise it streams when the
// demo is not UNAVAILABLE, the device is online and streaming is allowed; in every other case
// a copy is made first.
fun demoOpenRoute(
    status: DemoCopyStatus,
    online: Boolean,
    streams: Boolean,
): DemoOpenRoute = when {
    // OFFLINE is checked first, so a local copy wins even when streaming is possible.
    status == DemoCopyStatus.OFFLINE -> DemoOpenRoute.LOCAL
    status != DemoCopyStatus.UNAVAILABLE && online && streams -> DemoOpenRoute.STREAM
    else -> DemoOpenRoute.COPY_FIRST
}

// True when some network is currently active. A missing ConnectivityManager or an error while
// asking counts as connected.
fun demoNetworkUp(context: Context): Boolean {
    // Without a ConnectivityManager the device counts as online.
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
    return try {
        cm.activeNetwork != null
    } catch (e: Throwable) {
        // Any throwable counts as connected, so demoOpenRoute can still choose STREAM.
        true
    }
}
