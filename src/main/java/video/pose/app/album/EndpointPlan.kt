package video.pose.app.album

/**
 * What an endpoint does about the leader's sync record.
 * Pure output of [EndpointSync.plan].
 */
sealed interface EndpointPlan {
    /** Scheduled start not reached yet: arm playback to begin at [startAtMs] from [positionUs]. */
    data class Arm(val startAtMs: Long, val positionUs: Long, val speed: Float) : EndpointPlan

    /** Stay paused at [positionUs]; nothing is scheduled. */
    data class Hold(val positionUs: Long) : EndpointPlan

    /** Past the start target: play from now on the estimated progression. */
    data class Play(val targetUs: Long, val speed: Float) : EndpointPlan
}
