package video.pose.app.control

import video.pose.core.v2link.PreviewWakeRtm

/**
 * Whether a preview wake from [peer] is authorized: an open needs a new-work peer that is also
 * allowed new work; a close needs a transport peer that holds demand.
 */
suspend fun previewWakeAuthorized(
    peer: String,
    kind: PreviewWakeRtm.Kind,
    newWorkPeer: suspend (String) -> Boolean,
    newWorkAllowed: (String) -> Boolean,
    transportPeer: suspend (String) -> Boolean,
    holdsDemand: suspend (String) -> Boolean,
): Boolean = when (kind) {
    // Short-circuit: newWorkAllowed is asked only for peers newWorkPeer accepts, and holdsDemand
    // only for transport peers.
    PreviewWakeRtm.Kind.OPEN -> newWorkPeer(peer) && newWorkAllowed(peer)
    PreviewWakeRtm.Kind.CLOSE -> transportPeer(peer) && holdsDemand(peer)
}

/** The controller's slow interval between preview passes. */
const val PREVIEW_IDLE_POLL_MS: Long = 5_000

/** The controller's fast interval between preview passes. */
const val PREVIEW_ACTIVE_POLL_MS: Long = 1_000

/** How often the controller re-reads the battery. */
const val TELEMETRY_CHECK_MS: Long = 60_000

/** How long an unchanged battery value waits before it is sent again. */
const val TELEMETRY_REFRESH_MS: Long = 300_000

/** The oldest a battery reading may be and still get a cache lifetime. */
const val TELEMETRY_MAX_AGE_MS: Long = 360_000

/** How long after the last activity the preview poll stays on the fast interval. */
const val PREVIEW_RECENT_MS: Long = 60_000

/**
 * The cached reading's lifetime: the [TELEMETRY_MAX_AGE_MS] window less the reading's age and how
 * long the read took. An unknown or out-of-range age gets no lifetime.
 *
 * @param readElapsedMs how long the read took, from the same monotonic clock as [ageMs].
 */
fun batterySampleLifetimeMs(ageMs: Long?, readElapsedMs: Long): Long {
    // A negative age, or one past the 360_000 ms window, gets no lifetime.
    if (ageMs == null || ageMs !in 0L..TELEMETRY_MAX_AGE_MS) return 0
    // A negative read time counts as zero, so it can never lengthen the lifetime.
    val charge = readElapsedMs.coerceAtLeast(0)
    // Age 60_000 and read 2_000 give 360_000 - 60_000 - 2_000 = 298_000. Age 359_000 with read
    // 5_000 would go negative, so it gives 0.
    return (TELEMETRY_MAX_AGE_MS - ageMs - charge).coerceAtLeast(0)
}

/**
 * Interval between full preview passes: fast while a close is owed or activity was recent,
 * otherwise idle.
 */
fun previewPollMs(owed: Boolean, lastActivityMs: Long?, nowMs: Long): Long =
    if (owed || (lastActivityMs != null && nowMs - lastActivityMs < PREVIEW_RECENT_MS)) {
        // Owed wins regardless of activity. Activity exactly 60_000 ms old no longer counts as
        // recent, because the test is strict.
        PREVIEW_ACTIVE_POLL_MS
    } else {
        PREVIEW_IDLE_POLL_MS
    }

/**
 * Whether the battery should be sent: when nothing was sent, the level changed, or
 * [TELEMETRY_REFRESH_MS] passed since the last send.
 */
fun telemetryDue(last: TelemetrySent?, percent: Int?, nowMs: Long): Boolean =
    last == null || last.percent != percent || nowMs - last.atMs >= TELEMETRY_REFRESH_MS

// Maps a viewfinder failure message to its code, matching the code whole or as a
// " with ERROR <code>" suffix; anything else is "viewfinder_unavailable".
fun viewfinderFailureCode(message: String?): String =
    listOf("camera_not_open", "viewfinder_apply_failed", "viewfinder_unsupported", "viewfinder_upgrade_required")
        .firstOrNull { message == it || message?.endsWith(" with ERROR $it") == true }
        ?: "viewfinder_unavailable"
