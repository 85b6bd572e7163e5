/*
 * Holds optional keys and boolean flags that together describe one scope value, with every field
 * defaulting to null or false. The companion presets each turn on one or two flags.
 */
package video.pose.core.interval

data class CameraJournalScope(
    val runKey: RunKey? = null,
    val commandKey: IntervalCommandKey? = null,
    val activeIntervals: Boolean = false,
    val pendingTimeCommands: Boolean = false,
    val pendingBoundaries: Boolean = false,
    val unsettledSegments: Boolean = false,
    val unsettledAfter: RunKey? = null,
    val sessionLifecycle: String? = null,
    val previewKey: video.pose.core.interval.PreviewKey? = null,
    val activePreviews: Boolean = false,
    val admissionEpochs: Boolean = false,
) {
    companion object {
        /**
         * STATE leaves every field at its default, so no key or flag is set.
         */
        val STATE = CameraJournalScope()
        /**
         * This is the only preset that sets two flags: activeIntervals and activePreviews.
         */
        val ACTIVE = CameraJournalScope(activeIntervals = true, activePreviews = true)
        val PENDING_TIME = CameraJournalScope(pendingTimeCommands = true)
        val PENDING_BOUNDARIES = CameraJournalScope(pendingBoundaries = true)
        val UNSETTLED_SEGMENTS = CameraJournalScope(unsettledSegments = true)
    }
}
