package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import video.pose.app.calls.CallSession
import video.pose.app.calls.RemoteAudio
import video.pose.app.calls.VideoUi
import video.pose.app.ui.theme.Pose

/**
 * The bleed-mode stage body: the main video fills the whole stage, while the overlay
 * content is laid out inside the system bars and the top and call bars.
 */
@Composable
private fun BleedStage(
    layout: StageLayout,
    shownStrip: List<StageTile>,
    session: CallSession,
    remote: List<RemoteAudio>,
    video: VideoUi,
    renderer: VideoRenderer,
    strip: Dp,
    onPin: (String) -> Unit,
    corner: Corner,
    onCorner: (Corner) -> Unit,
    modifier: Modifier,
    onSwitchCamera: () -> Unit,
    onFull: (String) -> Unit,
) {
    // Requires a layout with a main tile; a null main throws here rather than rendering an empty
    // stage.
    val main = layout.main!!
    // Own camera passes no aspect, and a remote with no entry in video also gives null.
    val aspect = if (main.mine) null else video.videoOf(main.uid)?.aspect

    Box(modifier.fillMaxSize().background(Pose.black)) {
        // Camera touch controls cover the main video area only.
        Box(
            Modifier.fillMaxSize().cameraTouch(null, true, main.mine),
            contentAlignment = Alignment.Center,
        ) {
            val media = containedFrame(Modifier.fillMaxSize(), aspect)
            if (main.mine) {
                renderer.Local(media.selfMirror(video.cameraFront))
            } else {
                // A non-own main tile must carry a uid; a null uid throws.
                renderer.Remote(main.uid!!, false, media)
            }
            // Drawn after the renderer, so the focus ring sits above the own camera feed.
            if (main.mine) Box(Modifier.fillMaxSize()) { CameraFocusRing() }
        }
        // Only the overlay is inset by the system bars and bar heights, so the video above still
        // bleeds under them.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(top = BLEED_TOP_BAR, bottom = BLEED_CALL_BAR),
        ) {
            bleedStageContent(
                shownStrip = shownStrip,
                main = main,
                layout = layout,
                onSwitchCamera = onSwitchCamera,
                strip = strip,
                session = session,
                remote = remote,
                video = video,
                renderer = renderer,
                onPin = onPin,
                onFull = onFull,
                corner = corner,
                onCorner = onCorner,
                scope = this,
            )
        }
    }
}
