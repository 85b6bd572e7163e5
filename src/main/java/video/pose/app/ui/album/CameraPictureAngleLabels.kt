/*
 * Supplies fixed label lambdas with RowScope receivers, which callers pass as button content. The
 * two step labels use literal degree text. The reset and close labels pass an English and a
 * Chinese string to t.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Button labels of the camera picture angle controls that capture no state.
 */
internal object CameraPictureAngleLabels {
    /**
     * The label uses the Unicode minus sign, not a hyphen, and maxLines = 1 keeps each step label
     * on a single line.
     */
    val `button-labeled-−1°`: @Composable RowScope.() -> Unit = {
        Text(text = "−1°", color = Pose.primary, maxLines = 1)
    }
    val `button-labeled-plus-1°`: @Composable RowScope.() -> Unit = {
        Text(text = "+1°", color = Pose.primary, maxLines = 1)
    }
    /**
     * Allows two lines, unlike the step labels, so the longer reset text can wrap instead of being
     * cut off.
     */
    val `button-labeled-reset-to-0-归零`: @Composable RowScope.() -> Unit = {
        Text(
            text = t("Reset to 0", "归零"),
            color = Pose.primary,
            maxLines = 2,
        )
    }
    /**
     * Drawn in the secondary text color with no line limit, which sets it apart from the three
     * primary-colored labels.
     */
    val `button-labeled-close-关闭`: @Composable RowScope.() -> Unit = {
        Text(
            text = t("Close", "关闭"),
            color = Pose.textSecondary,
        )
    }
}
