/*
 * Opens or reuses a time-limited meeting publish lease for a key, but only after authorization,
 * boot id, stop fence revision and the start gates all pass. It then reports whether the lease is
 * due after advancing.
 */
package video.pose.core.interval

import video.pose.core.media.ReceiverCapabilities

internal suspend fun CameraCoordinator.openMeetingPublishGuard(durationMs: Long, authorized: () -> Boolean, expectedBootId: String, expectedStopRevision: Long, key: MeetingPublishKey, receiver: ReceiverCapabilities): Boolean {
    require(durationMs in 1L..30_000L)
    ensureSettings()
    val now = time.now()
    val before = journal.read(CameraJournalScope.STATE).state
    // If authorized throws, access is denied; if startBarrier throws, it counts as blocking.
    if (!runCatching(authorized).getOrDefault(false) || now.bootId != expectedBootId || before.stopFenceRevision != expectedStopRevision || undurableStop || startsClosed ||
        runCatching(startBarrier).getOrDefault(true)) return false
    if (key in closedMeetingKeys) return false
    // An existing lease is reused only if it is due and has the same receiver, with no
    // re-registration or advance.
    meetingPublishes[key]?.let { return meetingDue(it, now, before) && it.receiver == receiver }
    // Open and closed keys together are capped at 256.
    if ((meetingPublishes.keys + closedMeetingKeys).size >= 256) return false
    meetingAuthorizations[key] = authorized
    meetingPublishes[key] = MeetingPublishLease(key, now.bootId, expectedStopRevision, now.elapsedMs + durationMs, receiver)
    advance(now)
    val current = journal.read(CameraJournalScope.STATE).state
    // Time and state are read again, because advance may have removed or changed the lease.
    return meetingPublishes[key]?.let { meetingDue(it, time.now(), current) } == true
}
