package video.pose.core.rider

/**
 * Pure background-media backoff arithmetic of the rider layer.
 *
 * Successes keep the base interval; consecutive failures double it up
 * to a capped ceiling, and a working round snaps it back.
 */

/** Cap on the backed-off interval: one minute. */
internal const val MEDIA_BACKOFF_CAP_MS = 60_000L

/** Grace window: peer activity within it counts as fresh. */
internal const val MEDIA_BACKOFF_WINDOW_MS = 5 * 60_000L

/** Pure: is a fresh peer activity inside the grace window? `activityAt`
 *  0L = no activity ever = window closed. */
internal fun mediaWindowOpen(now: Long, activityAt: Long, windowMs: Long = MEDIA_BACKOFF_WINDOW_MS): Boolean =
    activityAt != 0L && now - activityAt < windowMs

/**
 * Pure: the next interval of the background loop. A successful round
 * (or no previous interval) returns to the base cadence; a failed round
 * doubles the previous interval, never past [capMs].
 */
internal fun mediaPollInterval(
    baseMs: Long,
    previousMs: Long,
    didWork: Boolean,
    capMs: Long = MEDIA_BACKOFF_CAP_MS,
): Long = when {
    // A previous interval of zero or less means no earlier round, so it starts at base. With base
    // 5000: failures give 10000, 20000, 40000, then 60000, which holds; one success returns 5000.
    didWork || previousMs <= 0L -> baseMs
    else -> minOf(previousMs * 2, capMs)
}
