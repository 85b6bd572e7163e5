package video.pose.app.ui.talk

/**
 * Open policy for a run card: call runs open locally only while not deleted; other runs that are
 * neither deleted nor openable are reported as unavailable.
 */
internal fun runCardOpenable(row: TalkRow, runOpenable: Boolean, runDeleted: Boolean): TalkRunOpenDecision {
    val diagnostic = row.run?.cameraId == "call"
    // Call runs need both openable and not deleted; a deleted call run is never reported as
    // unavailable.
    val openableLocally = if (diagnostic) runOpenable && !runDeleted else runOpenable
    return TalkRunOpenDecision(
        openableLocally = openableLocally,
        joinable = false,
        deleted = runDeleted,
        unavailable = !diagnostic && !runDeleted && !openableLocally,
    )
}
