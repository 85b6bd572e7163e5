/*
 * Pairs a run key with the cameras a plan update may overlap.
 */
package video.pose.core.interval

data class RiderPlanScope(val runKey: RunKey, val overlapTargets: Set<String> = emptySet())
