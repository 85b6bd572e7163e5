/*
 * Builds the one-line bottom bar shown while watching: an icon, a status line and a back button.
 * followBarLine is a plain function that reports why the current camera is unavailable, or else a
 * loading line. WatchFollowBar lays out that text so it fills the space left between the icon and
 * the button.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import video.pose.app.album.Copy
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * 观看底栏的单行文案：不可用（且不是在等源或处理中）时为「机名 · 原因」，否则为「正在获取机位… · 机名」（[t]）。
 * 纯函数，可单测（不开真实 Composition）。
 */
fun followBarLine(cameraName: String, copy: Copy?): String {
    // A null copy, or any copy other than Unavailable, leaves why null and so leads to the loading
    // line.
    val why = (copy as? Copy.Unavailable)?.why
    // Waiting for the source and processing count as loading, so they show the getting-cameras
    // text rather than a reason.
    return if (why != null && why != Copy.Why.WAITING_FOR_SOURCE && why != Copy.Why.PROCESSING) {
        "$cameraName · ${unavailableCopyText(why)}"
    } else {
        t("Getting the cameras…", "正在获取机位…") + " · $cameraName"
    }
}

/**
 * 观看时的底栏：图标、当前机位的单行文案（[followBarLine]）与离开按钮。
 */
@Composable
fun WatchFollowBar(cameraName: String, copy: Copy?, onLeave: () -> Unit) {
    // The 56dp minimum height matches the button's, so the row does not shrink below the touch
    // target.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Groups, null, tint = Pose.primary)
        Spacer(Modifier.width(12.dp))
        // The text takes the remaining width and is cut with an ellipsis, which keeps the back
        // button visible for long camera names.
        Text(
            followBarLine(cameraName, copy),
            color = Pose.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onLeave, modifier = Modifier.heightIn(min = 56.dp)) { Text(t("Back", "返回")) }
    }
}
