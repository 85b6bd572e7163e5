package video.pose.app.album

/** Owner key of the confirmed-marks artifact belonging to [owner]. */
fun confirmedMarksOwner(owner: String) = "confirmed-marks:${owner.length}:$owner"

/** Four-part identity of a run mark. */
fun RunMarkRow.artifactKey() = listOf(riderId, sessionId, runId, id)

/** Same four-part identity for an edit row. */
fun RunMarkEditRow.artifactKey() = listOf(riderId, sessionId, runId, markId)

/**
 * The owner's own mark if it is settled (seq > 0 and not failed), unless the confirmed-marks
 * copy is at least as new.
 */
internal suspend fun RunMarkDao.confirmed(
    owner: String,
    rider: String,
    session: String,
    run: String,
    id: String,
): RunMarkRow? {
    // Unsettled or failed marks count as absent, leaving only the confirmed-marks copy.
    val slot = mark(owner, rider, session, run, id)
        ?.takeIf { it.seq > 0 && !it.failed }
    val shared = mark(confirmedMarksOwner(owner), rider, session, run, id)
    // Ties favour the shared copy: if both are at seq 5, the confirmed-marks row is returned.
    return if (shared != null && (slot == null || shared.seq >= slot.seq)) shared else slot
}
