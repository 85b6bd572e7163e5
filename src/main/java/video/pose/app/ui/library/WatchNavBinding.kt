package video.pose.app.ui.library

import androidx.compose.runtime.MutableState
import video.pose.app.album.WatchRoom
import video.pose.app.album.WatchRoomView

/**
 * What the library hands a watch room: the live [view] whose nav a participant's library follows, and
 * the [onDetach] and [onFollow] actions of the chip.
 */
class WatchNavBinding(
    val room: WatchRoom?,
    val view: WatchRoomView,
    val request: WatchNavRequest?,
    /** The presenter's name, to label the chip. */
    val presenterName: String? = null,
    val detached: Boolean = false,
    /** Someone is in the call. */
    val inCall: Boolean = false,
    val refollow: Int = 0,
    /** Shows the chip even while in a call or while a room scene is up. */
    val picker: Boolean = false,
    val onDetach: () -> Unit = {},
    /** Reel back to the presenter's current location. */
    val onFollow: () -> Unit = {},
) {
    /** Shown while following a nav, and either in picker mode or outside a call with no scene up. */
    val showChip: Boolean get() = view.following && view.nav != null && (picker || (!inCall && view.scene == null))
}

/**
 * The binding the library hands [room] as [view] shows it, named for [presenterName]: its request ([watchNavRequestOf]),
 * and Detach (from this room) and Follow (a new tick) written to [follow].
 */
internal fun watchNavBinding(
    room: WatchRoom?,
    view: WatchRoomView,
    follow: MutableState<NavFollowState>,
    presenterName: String?,
    inCall: Boolean,
    picker: Boolean = false,
): WatchNavBinding = WatchNavBinding(
    room, view, watchNavRequestOf(view, inCall, follow.value, picker), presenterName,
    detached = view.id != null && follow.value.detachedRoom == view.id, inCall = inCall, refollow = follow.value.tick, picker = picker,
    onDetach = { follow.value = follow.value.copy(detachedRoom = view.id) },
    onFollow = { follow.value = follow.value.copy(detachedRoom = null, tick = follow.value.tick + 1) },
)
