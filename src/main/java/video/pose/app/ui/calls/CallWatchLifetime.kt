package video.pose.app.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.album.WatchRole
import video.pose.app.album.WatchRoom

/** Override for [rememberWatchInCall]; when null the call state is read
 *  from the live call session. */
val LocalWatchInCallOverride = compositionLocalOf<Boolean?> { null }

/**
 * Remembers the value built by [create], built anew whenever the value
 * of [mounted] changes.
 */
@Composable
fun <T> rememberOnceMounted(mounted: StateFlow<Boolean>, create: () -> T): T {
    val ready = mounted.collectAsState().value
    // Keyed on the collected value, so flipping the flag rebuilds the value, while recompositions
    // with the same value keep it.
    return remember(ready) { create() }
}

@Composable
fun rememberWatchInCall(selectedChannel: String?): Boolean {
    // A set override wins outright, and the session is not read.
    LocalWatchInCallOverride.current?.let { return it }
    val group = LocalCallsParts.current?.controller?.session
        ?.collectAsState()?.value?.group
    // With no group this is false even when [selectedChannel] is null.
    return group != null && group == selectedChannel
}

/**
 * Leaving the call ends the watch room when its view is owned: a presenter
 * ends the room, a viewer leaves it. Fires once per call, on the hang-up.
 */
@Composable
fun WatchEndsWithCall(inCall: Boolean, room: WatchRoom?) {
    // Survives effect restarts, so only a change from in-call to out of call acts; composing while
    // already out of call does nothing.
    val wasUp = remember { mutableStateOf(false) }
    LaunchedEffect(inCall, room) {
        if (inCall) {
            wasUp.value = true
            return@LaunchedEffect
        }
        if (!wasUp.value) return@LaunchedEffect
        // Cleared before acting, so a later change of [room] while still out of call does not end
        // or leave again.
        wasUp.value = false
        val r = room ?: return@LaunchedEffect
        val v = r.view.value
        if (v.owns) {
            if (v.role == WatchRole.PRESENTER) r.end() else r.leave()
        }
    }
}
