package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import video.pose.app.ui.theme.Pose

/** A call recording's picture in a chooser row: a call has no poster, so its glyph (a camera when it holds video) on the stage. */
@Composable
fun CallRunPicture(entry: CallRunEntry, modifier: Modifier = Modifier) {
    Box(modifier.background(Pose.stage), contentAlignment = Alignment.Center) {
        Icon(if (entry.span.hasVideoContent) Icons.Rounded.Videocam else Icons.Rounded.Call, null, tint = Pose.onVideo)
    }
}
