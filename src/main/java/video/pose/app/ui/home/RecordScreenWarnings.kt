/*
 * Two composable warning blocks, each a warning-coloured small title stacked over a caption, with
 * every string passed to t as an English and a Chinese variant.
 */
package video.pose.app.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import video.pose.app.ui.Caption
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

internal val notificationsOffWarning: @Composable () -> Unit = {
    Column {
        Text(
            t("Notifications are off", "通知已关闭"),
            style = MaterialTheme.typography.titleSmall,
            color = Pose.warning,
        )
        Caption(
            t(
                "Needed for recording in the background. Tap to turn on.",
                "后台录制需要通知。轻点开启。",
            )
        )
    }
}

/**
 * Same layout as notificationsOffWarning; only the strings differ.
 */
internal val batteryOptimisationWarning: @Composable () -> Unit = {
    Column {
        Text(
            t("Battery optimisation is on", "电池优化已开启"),
            style = MaterialTheme.typography.titleSmall,
            color = Pose.warning,
        )
        Caption(
            t(
                "Android may delay this phone while its screen is off. Tap to allow.",
                "屏幕关闭时 Android 可能延迟本机。轻点允许。",
            )
        )
    }
}
