package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/** Round chip on the video that opens it full screen. */
@Composable
fun FullOpenButton(onFull: () -> Unit, modifier: Modifier = Modifier) {
    val desc = t("Full screen", "全屏")
    // Clip comes before background and clickable so the fill and the press ripple stay inside the
    // circle. Border takes its own shape.
    Box(
        modifier
            .size(48.dp).clip(CircleShape)
            .background(Pose.videoChip)
            .border(1.5.dp, Pose.videoChipEdge, CircleShape)
            .clickable(role = Role.Button, onClick = { onFull() })
            .semantics { contentDescription = desc },
        contentAlignment = Alignment.Center,
    ) {
        // The icon is left without a description because the Box's semantics already carries the
        // label, so a screen reader announces the button once.
        Icon(Icons.Rounded.Fullscreen, null, Modifier.size(20.dp), tint = Pose.onVideo)
    }
}
