package video.pose.app.ui.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallSession
import video.pose.app.calls.CameraState
import video.pose.app.calls.RemoteAudio
import video.pose.app.calls.ScreenUi
import video.pose.app.calls.VideoUi
import video.pose.app.ui.t

private val BLEED_TOP_BAR = 48.dp
private val BLEED_CALL_BAR = 104.dp

fun stageTiles(session: CallSession, remote: List<RemoteAudio>, video: VideoUi): List<StageTile> {
    // Slots are shared across the whole map, so participants earlier in visibleParticipants order
    // claim them first.
    var slots = receiveSlots(video)
    return visibleParticipants(session, remote).map { p ->
        val mine = p.participantId == session.participantId
        // My own tile never looks up remote audio, so speaking stays false for it.
        val audio = if (mine) null else remote.firstOrNull { it.uid == p.rtcUid }
        val frame = video.videoOf(p.rtcUid)
        StageTile(
            participantId = p.participantId,
            name = if (mine) t("Me", "我") else p.displayName,
            mine = mine,
            // my own slot shows while the camera is on; a remote one needs a frame and,
            // unless it is already mid-decode, a slot inside the cap (each remote frame uses one)
            received = if (mine) {
                video.camera == CameraState.ON
            } else if (video.dataSaver || frame == null) {
                false
            } else {
                // The decrement runs before the `||`, so a tile already decoding still uses up a
                // slot, and slots can go below zero. With 4 slots, a fifth remote frame is
                // received only if it is decoding.
                slots-- > 0 || frame.decoding
            },
            uid = p.rtcUid,
            speaking = audio?.speaking == true,
            hasFrame = if (mine) video.camera == CameraState.ON else frame != null,
            paused = !mine && video.dataSaver && frame != null
        )
    }
}

// how many remote streams can be received; a ScreenUi.Other screen takes one slot
private fun receiveSlots(video: VideoUi): Int = 4 - (if (video.screen is ScreenUi.Other) 1 else 0)


@Composable
fun VideoStage(
    session: CallSession, remote: List<RemoteAudio>, video: VideoUi,
    renderer: VideoRenderer,
    pinned: String?, onPin: (String) -> Unit,
    corner: Corner, onCorner: (Corner) -> Unit,
    modifier: Modifier = Modifier,
    onSwitchCamera: (() -> Unit)? = null,
    onFull: ((String) -> Unit)? = null,
    // extend the stage under the top bar and call bar
    bleed: Boolean = false
) {
    // This is the whole screen's width, not the box's, so the 700dp strip and corner thresholds
    // follow the screen.
    val widthDp = LocalConfiguration.current.screenWidthDp
    val layout = VideoLayout.layout(
        stageTiles(session, remote, video),
        video.screen, pinned, widthDp,
        selfPreview = video.camera == CameraState.ON
    )
    // a remote strip tile decodes only when it isn't paused and the reception plan carries its uid
    val sent = VideoLayout.reception(layout).uids.toSet()
    // Remote tiles take their received flag from the reception plan, not from stageTiles. A null
    // uid never matches, so that tile is not received.
    val shown = layout.strip.map { t ->
        if (t.mine) t else t.copy(received = !t.paused && t.uid?.toInt() in sent)
    }
    val stripSize = if (widthDp >= 700) 96.dp else 72.dp

    // Bleed applies only when there is a main tile; otherwise the normal stage is drawn.
    if (bleed && layout.main != null) {
        BleedStage(
            layout = layout, strip = shown, session = session, remote = remote,
            video = video, renderer = renderer, stripSize = stripSize,
            onPin = onPin, corner = corner, onCorner = onCorner,
            modifier = modifier, onSwitchCamera = onSwitchCamera, onFull = onFull
        )
        return
    }

    // BoxWithConstraints supplies the maxWidth and maxHeight that decide portrait and the stage
    // height.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        videoStageContent(
            layout = layout, session = session, remote = remote, video = video,
            renderer = renderer, onSwitchCamera = onSwitchCamera, onFull = onFull,
            onPin = onPin, shown = shown, stripSize = stripSize, corner = corner,
            onCorner = onCorner, widthDp = widthDp, scope = this
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.videoStageContent(
    layout: StageLayout,
    session: CallSession,
    remote: List<RemoteAudio>,
    video: VideoUi,
    renderer: VideoRenderer,
    onSwitchCamera: (() -> Unit)?,
    onFull: ((String) -> Unit)?,
    onPin: (String) -> Unit,
    shown: List<StageTile>,
    stripSize: Dp,
    corner: Corner,
    onCorner: (Corner) -> Unit,
    widthDp: Int,
    scope: BoxWithConstraintsScope
) {
    with(scope) {
        // Any corner other than BottomEnd is placed at TopEnd.
        val cornerMod = if (corner == Corner.BottomEnd) Modifier.align(Alignment.BottomEnd) else Modifier.align(Alignment.TopEnd)
        // portrait caps the corner size; landscape allows a larger one
        val portrait = maxWidth <= maxHeight
        // Portrait is always 170.dp. Landscape is 380.dp from 700dp of screen width and 280.dp
        // below that.
        val pipMax = if (portrait) (if (widthDp < 600) 170.dp else 170.dp) else (if (widthDp >= 700) 380.dp else 280.dp)
        if (layout.main != null) {
            // in portrait the stage keeps a minimum height of maxWidth / 0.625 instead of a fixed one
            val stageMod = if (portrait)
                // Dividing by 0.625 gives 1.6 × width, so a 360dp-wide box gets a minimum height
                // of 576dp.
                Modifier.fillMaxSize().padding(10.dp).heightIn(min = maxWidth / 0.625f)
            else Modifier.fillMaxSize().padding(10.dp)
            Stage(
                tile = layout.main,
                // the stage has a frame when its strip entry is received, when a frame exists,
                // or when it is my own tile with the camera on
                hasFrame = shown.firstOrNull { it.participantId == layout.main.participantId }?.received == true ||
                    video.videoOf(layout.main.uid) != null ||
                    layout.main.mine && video.camera == CameraState.ON,
                video = video, renderer = renderer, onSwitch = onSwitchCamera, onFullscreen = onFull,
                modifier = cornerMod.then(stageMod)
            )
        }
        // the strip sits at the bottom in portrait and at the end edge in landscape
        val rowMod = if (portrait) Modifier.align(Alignment.BottomStart).fillMaxWidth().height(stripSize + 4.dp)
        else Modifier.align(Alignment.CenterEnd).width(112.dp).fillMaxHeight()
        Row(
            modifier = rowMod.padding(if (portrait) PaddingValues(horizontal = 10.dp) else PaddingValues(vertical = 8.dp)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            StripRow(
                tiles = shown, video = video, renderer = renderer, pinned = layout.main?.participantId,
                onPin = onPin, tileSize = stripSize, selfPreviewOff = false,
                portrait = portrait, pipMax = pipMax
            )
        }
    }
}
