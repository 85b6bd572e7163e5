/*
 * Builds one 24 by 24 vector image of a single black, round-capped stroke, created once and shared
 * wherever the glyph is used.
 */
package video.pose.app.ui.album

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// Glyph for the line tool in the marking toolbar.
internal val LineIcon: ImageVector =
    ImageVector.Builder("Line", 24.dp, 24.dp, 24f, 24f).apply {
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round) {
            // Rises from lower left to upper right, leaving a 4-unit margin inside the 24-unit
            // viewport.
            moveTo(4f, 20f); lineTo(20f, 4f)
        }
    }.build()
