/*
 * Defines reusable column content, a title and a caption each given in English and Chinese to t,
 * telling the user that scanning waits until this phone's camera is free.
 */
package video.pose.app.ui.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import video.pose.app.ui.Caption
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

internal val cameraInUseContent: @Composable ColumnScope.() -> Unit = {
    Text(t("Camera in use", "相机使用中"), color = Pose.textPrimary, style = MaterialTheme.typography.titleMedium); Caption(t("Scanning will be available when this phone's camera is free.", "本机相机空闲后即可扫描。"))
}
