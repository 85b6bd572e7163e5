package video.pose.app.calls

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
