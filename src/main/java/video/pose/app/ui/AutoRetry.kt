package video.pose.app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/** Reconnect backoff (ms) by consecutive failures: 1s,2s,4s,8s,16s then held at 30s cap. */
fun retryBackoffMs(failures: Int): Long = (1_000L shl failures.coerceIn(0, 5)).coerceAtMost(30_000L)

/**
 * Self-heal for [failed]: while failed, retry on a capped exponential backoff (1s -> 30s) and
 * *immediately* when the network comes back (a connectivity callback zeroes the failure count).
 * Once recovered, decays back to fast. No-op while not failed.
 */
@Composable
fun AutoRetryWhileFailed(failed: Boolean, retry: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Lets the running loop call the newest `retry` without restarting the effect.
    val latest = rememberUpdatedState(retry)
    var trigger by remember { mutableIntStateOf(0) }
    var failures by remember { mutableIntStateOf(0) }
    DisposableEffect(failed) {
        // Gated to failure: a callback registered only while failing, so the healthy path pays
        // nothing network-related. registerDefaultNetworkCallback with NO capabilities filter and
        // NO network override follows the *system's current* default network through transitions
        // (onAvailable fires on a switch). When already online at registration, skip the first
        // onAvailable (the already-current network), so a retry fires only on an actual change.
        val cm = if (failed) context.getSystemService(ConnectivityManager::class.java) else null
        // Sampled once per registration, so only a network arriving later counts as a change.
        var first = context.isOnline()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (first) {
                    first = false
                } else {
                    failures = 0
                    // Changing `trigger` restarts the LaunchedEffect below, which cancels a parked
                    // delay and retries with no wait.
                    trigger++
                }
            }
        }
        // A failed registration is never unregistered on dispose.
        val registered = if (cm != null) runCatching { cm.registerDefaultNetworkCallback(cb) }.isSuccess else false
        onDispose { if (registered) runCatching { cm?.unregisterNetworkCallback(cb) } }
    }
    // Drop the backoff when the app comes to the foreground so a fresh retry fires promptly.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_START) failures = 0 }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }
    LaunchedEffect(failed, trigger) {
        if (!failed) {
            // If `failed` turns true again within 60s, this effect is cancelled first, so the
            // count is kept and backoff resumes where it was.
            delay(60_000); failures = 0  // recovered: forget history so the next failure starts fast
        } else {
            // The retry loop runs only while the lifecycle is at least STARTED; it is cancelled
            // when the app goes to the background and restarted when it comes back.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // The first attempt after a reset fires at once; later ones wait
                    // retryBackoffMs(failures - 1): 1s after one failure, 2s after two, 16s after
                    // five, then 30s (32s capped).
                    if (failures > 0) delay(retryBackoffMs(failures - 1))
                    // ONLINE-GATED retry: only fire while there is a network. Offline, park the
                    // coroutine indefinitely (cheap) instead of failing every second. When
                    // connectivity returns, the registered network callback (onAvailable, which zeroes
                    // `failures`) relaunches this effect to retry immediately.
                    if (context.isOnline()) latest.value()
                    else delay(Long.MAX_VALUE)
                    // Counted after every attempt whatever its outcome; the loop ends only when
                    // `failed` or `trigger` changes and cancels this effect.
                    failures++
                }
            }
        }
    }
}

/** True when the device has an active network. Defaults true if the service is unavailable (so we
 *  never block a retry on a missing ConnectivityManager). */
private fun Context.isOnline(): Boolean {
    val cm = getSystemService(ConnectivityManager::class.java) ?: return true
    // A throwing lookup also counts as online.
    return runCatching { cm.activeNetwork != null }.getOrDefault(true)
}

/** Delay showing a buffering/loading indicator for [ms] so brief gaps (seek flush, track switch,
 *  zap) NEVER flash the spinner. Only a stall lasting past the threshold (or a real error/retry,
 *  where [flag] stays true) reveals it. */
@Composable
fun rememberOnFor(flag: Boolean, ms: Long = 5_000L): Boolean {
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(flag) {
        if (!flag) { shown = false; return@LaunchedEffect }
        delay(ms)
        shown = true
    }
    // `&& flag` hides the indicator in the same composition `flag` drops, before the effect resets
    // `shown`.
    return shown && flag
}
