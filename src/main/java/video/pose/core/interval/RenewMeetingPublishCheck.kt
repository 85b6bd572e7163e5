package video.pose.core.interval

/**
 * Renews a held meeting-publish lease for [durationMs] when it still matches the expected boot
 * and stop revision and is due, then advances and reports whether the lease is still due.
 * A start barrier that fails is treated as closed.
 */

suspend fun CameraCoordinator.renewMeetingPublishCheck(
    durationMs: Long,
    key: MeetingPublishKey,
    expectedBootId: String,
    expectedStopRevision: Long,
): Boolean {
    // Durations outside 1 to 30,000 ms throw IllegalArgumentException before anything is read.
    require(durationMs in 1..30_000)
    val now = time.now()
    val state = journal.read(CameraJournalScope.STATE).state
    val current =
        meetingPublishes[key] ?: return false
    if (expectedBootId != current.cameraBootId ||
        expectedStopRevision != current.stopRevisionSeen ||
        !meetingDue(current, now, state) ||
        undurableStop ||
        startsClosed
    ) {
        return false
    }
    if (runCatching { startBarrier() }.getOrDefault(true)) {
        return false
    }
    // The expiry counts from this call's elapsed time, e.g. 10,000 + 5,000 = 15,000.
    meetingPublishes[key] = current.copy(expiresElapsedMs = now.elapsedMs + durationMs)
    advance(now)
    // advance can change journal state and leases, so both are read again; a removed lease yields
    // false.
    val currentState = journal.read(CameraJournalScope.STATE).state
    val renewed = meetingPublishes[key]
    return renewed?.let { meetingDue(it, time.now(), currentState) } == true
}
