package video.pose.core.rider

import kotlinx.coroutines.Job
import video.pose.core.control.ControlSession
import video.pose.core.log.EventType
import video.pose.core.log.kv

// Tears down an Aware control route: closes the control session, releases the
// data plane and schedules the next attempt with exponential backoff.
internal suspend fun RiderCore.releaseAwareRoute(
            p: RiderCore.Peer,
            keepaliveJob: Job?,
            cs: ControlSession?,
            authenticated: Boolean,
        ) {
            keepaliveJob?.cancel()
            // Only clear the peer's control if it is still this session.
            if (p.awareControl === cs) p.awareControl = null
            cs?.let { runCatching { it.close() } }
            // The data link is released separately.
            releaseDataPlane(p)
            // Successful authentication resets the failure count; each unauthenticated teardown
            // adds one.
            val failures = if (authenticated) 0 else p.awareFailures + 1
            p.awareFailures = failures
            // For example, failures=3 gives base shl 2 = 4×base, capped at awareRetryMaxMs; the
            // shift clamps at 10.
            val backoff = minOf(
                config.awareRetryMaxMs,
                config.awareRetryBaseMs shl (failures - 1).coerceIn(0, 10),
            )
            // Authenticated loss waits one base interval, ignoring the backoff.
            p.awareNextAttemptAt = clock.nowMillis() + if (authenticated) config.awareRetryBaseMs else backoff
            // Authenticated control loss is logged as control-closed.
            if (authenticated) {
                log.log(
                    EventType.AWARE_LINK, cameraId = p.cameraId,
                    fields = kv("phase" to "control-closed")
                )
            }
            replan(); publish()
        }
