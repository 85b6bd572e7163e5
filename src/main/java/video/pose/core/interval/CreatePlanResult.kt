/*
 * Three plan-creation outcomes, each carrying a RiderPlanRecord: new, already active, or awaiting
 * clock recovery.
 */
package video.pose.core.interval

sealed interface CreatePlanResult {
    data class Created(val record: RiderPlanRecord) : CreatePlanResult
    data class ExistingActive(val record: RiderPlanRecord) : CreatePlanResult
    data class ClockRecoveryNeeded(val record: RiderPlanRecord) : CreatePlanResult
}
