package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallSession
import video.pose.app.calls.RemoteAudio
import video.pose.app.calls.ScreenUi
import video.pose.app.calls.VideoUi
import video.pose.app.ui.theme.Pose

/**
 * Overlays of the bleed stage: the name chip of [main], the film strip, the self view and,
 * when [main] is our own camera, the switch-camera button and the camera chips.
 */
@Composable
private fun BoxWithConstraintsScope.bleedStageContent(
    shownStrip: List<StageTile>,
    main: StageTile,
    layout: StageLayout,
    onSwitchCamera: (() -> Unit)?,
    stripHeight: Dp,
    session: CallSession,
    remote: List<RemoteAudio>,
    video: VideoUi,
    renderer: VideoRenderer,
    onPin: (String) -> Unit,
    onFull: ((String) -> Unit)?,
    corner: Corner,
    onCorner: (Corner) -> Unit,
) {
    // Mine is compared with false here and with true below, so a tile that is neither gets no name
    // chip, no switch button and no camera chips. The chip is also skipped without a strip.
    if (shownStrip.isNotEmpty() && main.mine == false) {
        Text(main.name, style = MaterialTheme.typography.labelMedium, color = Pose.onVideo,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 4.dp)
                .clip(RoundedCornerShape(8.dp)).background(Pose.videoChip)
                .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
            maxLines = 1)
    }
    if (shownStrip.isNotEmpty()) {
        Box(Modifier.align(Alignment.BottomCenter), contentAlignment = Alignment.TopStart) {
            Filmstrip(
                shownStrip, session, remote, video, renderer, stripHeight,
                onPin, onSwitchCamera, onFull, scrim = true,
            )
        }
    }
    // The self view is drawn only when the layout gives it a slot.
    layout.self?.let {
        SelfView(
            renderer,
            corner,
            onCorner,
            false,
            onSwitchCamera,
            video.cameraFront,
        )
    }
    // Switch camera, top-right, drawn over everything else.
    if (main.mine == true) {
        // With no onSwitchCamera the button is left out, even on our own camera.
        onSwitchCamera?.let { flip ->
            SwitchCameraButton(
                flip,
                Modifier.align(Alignment.TopEnd).padding(6.dp),
                48.dp,
                40.dp,
            )
        }
    }
    if (main.mine == true) {
        CameraChips(
            Modifier.padding(bottom = if (shownStrip.isEmpty()) 0.dp else stripHeight),
        )
    }
}

@Composable
private fun MainTile(
    tile: StageTile,
    session: CallSession,
    remote: List<RemoteAudio>,
    video: VideoUi,
    renderer: VideoRenderer,
    modifier: Modifier,
    onSwitchCamera: (() -> Unit)?,
    onFull: ((String) -> Unit)?,
    onClick: () -> Unit,
) {
    // Keyed on both full and tile, so the handler always targets the current tile id; a null
    // onFull leaves no double-click handler at all.
    val onDoubleClick = onFull?.let { full -> remember(full, tile) { { full(tile.id) } } }
    // Screen shares keep the shared screen's aspect ratio; everything else is a person tile.
    if (tile.id.startsWith("screen:")) {
        // The aspect is null unless the screen state is ScreenUi.Other.
        ScreenTile(
            tile,
            renderer,
            modifier,
            onDoubleClick,
            (video.screen as? ScreenUi.Other)?.aspect,
            onClick,
        )
    } else {
        PersonTile(
            tile,
            session,
            remote,
            video,
            renderer,
            modifier,
            false,
            onSwitchCamera,
            onDoubleClick,
            onClick,
        )
    }
}
