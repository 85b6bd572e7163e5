/*
 * Elapsed time on the plan's clock with an uncertainty margin; null elapsed marks a clock that
 * cannot be compared with the plan.
 */
package video.pose.core.projection

import video.pose.core.interval.RunPlan
import video.pose.core.interval.TimeAnchor

data class RiderProjectionTime(
    val planElapsedMs: Long?,
    val uncertaintyMs: Long = 0,
) {
    /**
     * Negative elapsed or uncertainty is rejected.
     */
    init {
        require((planElapsedMs == null || planElapsedMs >= 0) && uncertaintyMs >= 0)
    }

    companion object {
        /**
         * Only a reading on the plan's boot is usable; both anchors' uncertainties are added,
         * saturating at Long.MAX_VALUE.
         */
        fun sameBoot(plan: RunPlan, now: TimeAnchor): RiderProjectionTime =
            if (plan.created.bootId == now.bootId) {
                RiderProjectionTime(
                    now.elapsedMs,
                    saturatingAdd(now.uncertaintyMs, plan.created.uncertaintyMs),
                )
            } else {
                RiderProjectionTime(null)
            }
    }
}
