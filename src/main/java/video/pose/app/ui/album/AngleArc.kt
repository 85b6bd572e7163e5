package video.pose.app.ui.album

import androidx.compose.ui.geometry.Offset

/**
 * An angle arc to draw: its vertex, radius, start and sweep in degrees,
 * and where its label goes.
 */
data class AngleArc(
    val vertex: Offset,
    val radius: Float,
    val startDeg: Float,
    val sweepDeg: Float,
    val label: Offset,
)
