/*
 * Holds the journal's stored plans by run key, plus the optional session.
 */
package video.pose.core.interval

data class RiderPlanSnapshot(
    val plans: Map<RunKey, RiderPlanRecord> = emptyMap(),
    val session: RiderSessionRecord? = null,
)
