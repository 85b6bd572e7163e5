/*
 * Maps an incoming call's ring mode and device state to a RingPlan, which delivery then turns into
 * the reported string.
 */
package video.pose.app.calls

object RingPolicy {
    fun plan(
        mode: String,
        poseBusy: Boolean,
        appInFront: Boolean,
        fullScreenAllowed: Boolean,
    ): RingPlan = when {
        mode == "off" -> RingPlan.NONE
        // Checked before appInFront, so a busy pose or silent mode gives QUIET even with the app
        // in front; "off" still wins above.
        poseBusy || mode == "silent" -> RingPlan.QUIET
        appInFront -> RingPlan.NONE
        !fullScreenAllowed -> RingPlan.HEADS_UP
        else -> RingPlan.FULL_SCREEN
    }

    /** The `delivery` value reported for a plan. */
    fun delivery(plan: RingPlan): String = when (plan) {
        RingPlan.FULL_SCREEN, RingPlan.HEADS_UP -> "shown"
        RingPlan.QUIET -> "silent"
        RingPlan.NONE -> "suppressed"
    }
}
