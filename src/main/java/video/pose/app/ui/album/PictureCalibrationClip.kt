/*
 * A Compose Shape that clips content to a fixed-size rectangle centered in whatever size it is
 * laid out in.
 */
package video.pose.app.ui.album

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Clips to a [width] x [height] rect centered in the given size. */
internal class PictureCalibrationClip(private val width: Float, private val height: Float) : Shape {
    override fun createOutline(
        size: Size, layoutDirection: LayoutDirection, density: Density,
    ): Outline {
        // Example: a layout width of 300 and a width of 200 give left 50 and right 250. A width
        // larger than the layout makes left negative.
        val left = (size.width - width) / 2f
        val top = (size.height - height) / 2f
        return Outline.Rectangle(Rect(left, top, (size.width + width) / 2f, (size.height + height) / 2f))
    }
}
