package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallSession
import video.pose.app.calls.RemoteAudio
import video.pose.app.calls.VideoUi
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

@Composable
private fun PersonTileContent(
    lowStream: Boolean,
    renderer: VideoRenderer,
    video: VideoUi,
    onSwitchCamera: (() -> Unit)?,
    m: Modifier,
) {
    Box(cameraTouch(m, null, false, !lowStream), contentAlignment = Alignment.TopStart) {
        renderer.Local(selfMirror(Modifier.fillMaxSize(), video.cameraFront))
        // The switch button appears only when a callback is supplied.
        onSwitchCamera?.let {
            SwitchCameraButton(
                it, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
                size = 28.dp,
            )
        }
        // Low-stream tiles skip the camera extras and pass false as the last flag to cameraTouch.
        if (!lowStream) CameraExtras()
    }
}

/**
 * A labelled placeholder tile for the local screen share.
 */
@Composable
fun MyScreenTile(modifier: Modifier = Modifier) {
    // Clipping comes before the background so the fill follows the rounded corners; the border
    // repeats the same 16.dp shape to line up with it.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Pose.sunken)
            .border(2.dp, Pose.outline, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            t("My screen", "我的屏幕"),
            color = Pose.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
private fun Filmstrip(
    tiles: List<StageTile>,
    session: CallSession,
    remote: List<RemoteAudio>,
    video: VideoUi,
    renderer: VideoRenderer,
    height: Dp,
    onPin: (String) -> Unit,
    onSwitchCamera: (() -> Unit)? = null,
    onFull: ((String) -> Unit)? = null,
    portraitBoxes: Boolean = false,
) {
    // An empty list emits no LazyRow at all, so its padding takes no space.
    if (tiles.isEmpty()) return
    LazyRow(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying by tile id keeps each item's composition with its tile when the list reorders;
        // ids must be unique, since LazyRow rejects duplicate keys.
        items(tiles, key = { it.id }) { tile -> FilmstripItem(tile, portraitBoxes, height, onFull, renderer, onPin, session, remote, video, onSwitchCamera) }
    }
}
