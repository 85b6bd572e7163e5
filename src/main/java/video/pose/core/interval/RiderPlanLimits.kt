/*
 * Checks rider plan inputs against limits, returning an error code string, or null when every
 * value passes.
 */
package video.pose.core.interval

object RiderPlanLimits {
    const val TOO_MANY_TARGETS = "too_many_targets"
    const val INVALID_ID = "invalid_id"
    const val MAX_TARGET_CAMERAS = 11
    const val MAX_ID_CHARS = 64

    fun violation(
        sessionId: String,
        runId: String,
        riderDeviceId: String,
        targets: Set<String>,
        commandIds: Collection<String> = emptyList(),
        bootId: String? = null,
    ): String? {
        // The count is checked first, so twelve targets yield TOO_MANY_TARGETS even when an ID is
        // also invalid.
        if (targets.size > MAX_TARGET_CAMERAS) return TOO_MANY_TARGETS
        val values = listOf(sessionId, runId, riderDeviceId) + targets + commandIds + listOfNotNull(bootId)
        return if (values.all { V2Ids.isValidId(it) }) null else INVALID_ID
    }
}
