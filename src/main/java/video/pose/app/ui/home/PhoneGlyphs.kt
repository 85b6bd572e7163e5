/*
 * Builds four 24×24 vector icons, each from one path whose data string is parsed by addPathNodes
 * and filled black under the even-odd rule. Under that rule, a circle subpath drawn inside the
 * triangle is cut out as a hole rather than filled.
 */
package video.pose.app.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** 机位自绘图标：由 24×24 viewBox 的 EvenOdd 路径构建，黑色填充。 */
object PhoneGlyphs {

    /** 山顶：三角山 + 山顶上方的圆点。 */
    val summit: ImageVector = glyph(
        "Summit",
        "M12 7 L21 20 H3 Z M12 0.5 a2.5 2.5 0 1 0 0 5 a2.5 2.5 0 1 0 0 -5 Z",
    )

    /** 山腰：三角山 + 山体中部镂空的圆点。 */
    val midSlope: ImageVector = glyph(
        "MidSlope",
        "M12 4 L21 20 H3 Z M12 11.5 a2.5 2.5 0 1 0 0 5 a2.5 2.5 0 1 0 0 -5 Z",
    )

    /** 山脚：三角山 + 山下的圆点。 */
    val base: ImageVector = glyph(
        "Base",
        "M12 3.5 L21 16.5 H3 Z M12 18 a2.5 2.5 0 1 0 0 5 a2.5 2.5 0 1 0 0 -5 Z",
    )

    /** 跳台：弧形台面 + 圆点。 */
    val kicker: ImageVector = glyph(
        "Kicker",
        "M3 20 H21 V7 C21 14.2 15.2 20 3 20 Z M8 6 a2 2 0 1 0 0 4 a2 2 0 1 0 0 -4 Z",
    )

    /**
     * The 24dp default size matches the 24-unit viewport, so path coordinates map one to one onto
     * dp. The solid black fill is only a base colour, since an Icon tint recolours it when drawn.
     */
    private fun glyph(name: String, data: String): ImageVector =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).addPath(
            pathData = addPathNodes(data),
            pathFillType = PathFillType.EvenOdd,
            fill = SolidColor(Color.Black),
        ).build()
}
