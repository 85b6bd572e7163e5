package video.pose.app.ui.album

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** The straight-line drawing tool's icon: one diagonal stroke (tinted by the Icon that shows it). */
internal val lineIcon: ImageVector by lazy {
    ImageVector.Builder("Line", 24.dp, 24.dp, 24f, 24f).apply {
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 2.5f, strokeLineCap = StrokeCap.Round) {
            moveTo(5f, 19f)
            lineTo(19f, 5f)
        }
    }.build()
}
