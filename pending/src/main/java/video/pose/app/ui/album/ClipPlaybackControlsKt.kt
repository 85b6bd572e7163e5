package video.pose.app.ui.album

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.album.Clip
import video.pose.app.album.ClipAngle
import video.pose.app.album.Copy
import video.pose.app.ui.formatSpeed
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

val ReviewIconSize = 28.dp

@Composable
fun ReviewMenuItem(
    icon: ImageVector, text: String, enabled: Boolean = true,
    checked: Boolean? = null, sub: String? = null, group: Boolean = false,
    destructive: Boolean = false, onClick: () -> Unit
) {
    // Destructive rows get the warning color only while enabled, so disabled rows keep the menu's
    // default colors.
    val tone = if (destructive && enabled) Pose.recordDot else Color.Unspecified
    val trailing: (@Composable () -> Unit)? =
        when {
            // A checked row shows the check mark even when it is also in a group; the radio icon
            // appears only when checked is not true.
            checked == true -> { { Icon(Icons.Filled.Check, null, Modifier.size(24.dp)) } }
            group -> { { Icon(Icons.Filled.RadioButtonChecked, null, Modifier.size(24.dp)) } }
            else -> null
        }
    DropdownMenuItem(
        text = {
            Column {
                Text(text, color = tone)
                // Optional secondary line under the label, clipped to a single line.
                if (sub != null) {
                    Text(
                        sub, style = MaterialTheme.typography.bodySmall, color = Pose.textSecondary,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        },
        onClick = onClick, enabled = enabled,
        modifier = Modifier
            .heightIn(min = 48.dp)
            // Expose the checked state as "selected" to accessibility; rows without a checked
            // state add no semantics.
            .then(
                if (checked == null) Modifier else Modifier.semantics {
                    selected = checked
                }),
        leadingIcon = {
            Icon(
                icon, null, Modifier.size(24.dp),
                tint = if (destructive && enabled) Pose.recordDot else LocalContentColor.current
            )
        },
        trailingIcon = trailing)
}

fun angleRowText(angle: ClipAngle): String {
    val copy = angle.copy
    // An offline angle shows only the camera name, with no status suffix.
    if (copy == Copy.Offline) return angle.cameraName
    if (copy is Copy.Downloading) {
        val d = copy
        // Integer percentage, truncated: 3 of 8 parts gives 300 / 8 = 37, shown as " 37%". A null
        // or zero part total shows no percentage, which also avoids dividing by zero.
        val pct = d.totalParts?.takeIf { it > 0 }?.let { " ${d.doneParts * 100 / it}%" } ?: ""
        // A null, zero or negative rate collapses to 0 so the speed suffix below is left out.
        val bps = d.bytesPerSecond?.takeIf { it > 0L } ?: 0L
        val rate = if (bps > 0) " · ${formatSpeed(bps)}" else ""
        return angle.cameraName + t(" · Downloading", " · 下载中") + pct + rate
    }
    // Only the PROCESSING reason reads "Processing"; every other reason reads "Unavailable".
    if (copy is Copy.Unavailable) return angle.cameraName + if (copy.why == Copy.Why.PROCESSING)
        t(" · Processing", " · 处理中") else t(" · Unavailable", " · 不可用")
    // Any copy state not handled above also reads "Unavailable".
    return angle.cameraName + t(" · Unavailable", " · 不可用")
}

/** "2/4"-style one-based position of the playing angle among the clip's angles ("0/n" if absent). */
fun angleCaption(clip: Clip, playingCameraId: String): String {
    val index = (clip.angles.indexOfFirst { it.cameraId == playingCameraId } + 1)
    return "$index/${clip.angles.size}"
}
