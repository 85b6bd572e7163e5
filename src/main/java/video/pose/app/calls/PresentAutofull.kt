package video.pose.app.calls

/**
 * Pure state machine for call-screen auto-fullscreen when a remote presentation starts.
 *
 * Once the user changes the layout of the current presentation, that choice is remembered as [changed].
 * A new presentation (different key) resets it, so ITS start switches the mode.
 */
class PresentAutofull(
  var key: String? = null,
  var changed: Boolean = false,
) {
  /** The user changed the layout of the current presentation. */
  fun userChanged() {
    // With no presentation running, a layout change is not remembered.
    if (key != null) changed = true
  }

  /** Evaluates a remote presentation: the mode that should now hold. */
  fun update(next: String?, mode: Int): Int {
    if (next == key) return mode
    key = next
    changed = false
    // A new presentation switches to mode 0; one ending keeps the current mode.
    return if (next == null) mode else 0
  }
}

// What this client should view: the watched video and any active screen
// share, excluding the client's own video and its own share. Null means
// nothing is present. Video comes first, then screen.
fun viewedPresent(call: CallSnapshot?, me: String, ownVideo: String? = null): String? {
    val video = call?.watchRoom?.id?.takeIf { it != ownVideo }?.let { "video:$it" }
    val screen = call?.screen
        ?.takeIf { it.state == "active" && it.participantId != me }
        ?.let { "screen:${it.reservationId}:${it.screenGeneration}" }
    // Joins to one key such as "video:r1|screen:s2:3"; with nothing present the join is empty and
    // becomes null.
    return listOfNotNull(video, screen).joinToString("|").takeIf { it.isNotEmpty() }
}

// Anything present -- video room or active screen -- including our own share.
fun anyPresent(call: CallSnapshot?): String? {
    val video = call?.watchRoom?.id?.let { "video:$it" }
    val screen = call?.screen?.takeIf { it.state == "active" }
        ?.let { "screen:${it.reservationId}:${it.screenGeneration}" }
    return listOfNotNull(video, screen).joinToString("|").takeIf { it.isNotEmpty() }
}

// What happens to the camera on a presence key change: unchanged -> nothing,
// a present key -> fold the local camera away, no key -> restore it.
fun cameraFoldStep(prev: String?, next: String?): CameraFold = when {
    // This also covers both being null, so nothing changes.
    next == prev -> CameraFold.NONE
    next != null -> CameraFold.FOLD
    else -> CameraFold.RESTORE
}
