/*
 * Holds the rider's facts for the root screen: the current run key, replay, end, retry and
 * unresolved flags, a press count, and the selected camera ids.
 */
package video.pose.app.ui

import video.pose.core.interval.RunKey

data class RootRiderFacts(
    val run: RunKey? = null,
    val canReplay: Boolean = false,
    val presses: Long = 0L,
    val runActive: Boolean = false,
    val endRequested: Boolean = false,
    val canRetryEnd: Boolean = false,
    val runUnresolved: Boolean = false,
    val selectedCameraIds: Set<String> = emptySet(),
)
