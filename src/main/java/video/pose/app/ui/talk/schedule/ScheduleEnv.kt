/*
 * Bundles a time value held as observable state and three callbacks that each take a string ID, so
 * schedule UI code can pass them as one object.
 */
package video.pose.app.ui.talk.schedule

import androidx.compose.runtime.State

class ScheduleEnv(
    val now: State<Long>,
    val onDetails: (String) -> Unit,
    val onEditStart: (String) -> Unit,
    val onCancel: (String) -> Unit
)
