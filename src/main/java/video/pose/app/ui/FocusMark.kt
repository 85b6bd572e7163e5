/*
 * Holds a point, a lock flag and an id for a focus mark.
 */
package video.pose.app.ui

import androidx.compose.ui.geometry.Offset

data class FocusMark(
    val point: Offset,
    val lock: Boolean,
    val id: Long,
)
