package video.pose.app.album

/**
 * Endpoint plan rule, pure.
 *
 * A scheduled record plays only once the endpoint reports ready; before the
 * start target it is armed, at or after it plays from the estimated position.
 * Anything else holds at the estimated group position.
 */
object EndpointSync {
    fun plan(
        s: WatchSync,
        nowMs: Long,
        localReady: Boolean,
        endUs: Long? = null,
    ): EndpointPlan {
        val startAt = s.startAtMs
        // Any other phase, or a scheduled record without a start time, holds at the estimated
        // position.
        if (s.phase != SyncPhase.SCHEDULED || startAt == null) {
            return EndpointPlan.Hold(s.positionAt(nowMs, endUs))
        }
        return when {
            // An endpoint that is not ready holds, even once the start time has passed.
            !localReady -> EndpointPlan.Hold(s.positionAt(nowMs, endUs))
            // Plays from the position estimated at nowMs, not the record's stored positionUs.
            nowMs >= startAt -> EndpointPlan.Play(s.positionAt(nowMs, endUs), s.speed)
            else -> EndpointPlan.Arm(startAt, s.positionUs, s.speed)
        }
    }
}
