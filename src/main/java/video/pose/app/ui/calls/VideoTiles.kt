package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallSession
import video.pose.app.calls.CameraState
import video.pose.app.calls.Participant
import video.pose.app.calls.RemoteAudio
import video.pose.app.calls.ScreenUi
import video.pose.app.calls.VideoUi
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/** A participant's screen share on the stage, drawn within the bounds its
 *  [aspect] gives, with a label naming the presenter in the bottom corner. */
@Composable
fun ScreenTile(
    tile: StageTile,
    renderer: VideoRenderer,
    modifier: Modifier,
    onDoubleClick: (() -> Unit)? = null,
    aspect: Float? = null,
    onClick: () -> Unit,
) {
    Box(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Pose.stage)
            .tapOrDouble(onClick, onDoubleClick),
        contentAlignment = Alignment.TopStart,
    ) {
        val uid = tile.uid
        // Without a uid only the label is drawn over the stage.
        if (uid != null) renderer.Screen(uid, Modifier.fillMaxSize().presentPictureBounds(aspect))

        // Declared after the renderer so the Box draws the label over the video.
        Text(
            t("{who} · presenting",
                "{who} · 展示中", "who" to tile.name),
            style = MaterialTheme.typography.labelMedium,
            color = Pose.onVideo,
            modifier = Modifier.align(Alignment.BottomStart).presentSafeOverlay()
                .padding(8.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Pose.videoChip)
                .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

/** One participant's tile on the stage, drawn with [Tile]. Your own tile
 *  while you share your screen is drawn as [MyScreenTile] instead. */
@Composable
fun PersonTile(
    tile: StageTile,
    session: CallSession,
    remote: List<RemoteAudio>,
    video: VideoUi,
    renderer: VideoRenderer,
    modifier: Modifier,
    // Passed on to the renderer when remote video is drawn.
    lowStream: Boolean,
    onSwitchCamera: (() -> Unit)? = null,
    onDoubleClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // When there is no snapshot or it lacks this id, a Participant is built from the tile's own id
    // and name so the tile still draws.
    val participant = session.snapshot?.participants?.firstOrNull { it.participantId == tile.id }
        ?: Participant(participantId = tile.id, displayName = tile.name)

    val microphone = remote.firstOrNull { it.uid.toLong() == participant.rtcUid }

    // Paused only when someone else's feed exists but is not being decoded
    // while video is slow. Your own camera is never paused.
    val paused = !tile.mine && video.slow && video.videoOf(participant.rtcUid)?.decoding == false

    // Video is drawn only for someone else's tile that has video and a uid.
    val playing = tile.video && tile.uid != null && !tile.mine

    // While you share your screen with your camera off, your tile is replaced by the share preview
    // and Tile is never called.
    if (tile.mine && !tile.video && video.screen is ScreenUi.Mine) {
        MyScreenTile(modifier)
        return
    }

    // A remote microphone with no matching entry counts as on and is never greyed; only an entry
    // marked muted turns it off.
    val micOn = if (tile.mine) session.micOn else microphone?.muted != true
    val grey = !tile.mine && microphone?.greyed == true
    val content: (@Composable (Modifier) -> Unit)? = when {
        // playing already requires a non-null uid.
        playing -> { m -> renderer.Remote(tile.uid, lowStream, m) }
        // While the camera is being switched, the icon shows no stills and takes no clicks;
        // otherwise a click calls onSwitchCamera.
        tile.mine && !tile.video -> { m ->
            val switching = video.camera == CameraState.STARTING
            Box(m) {
                PanelIcon(
                    if (switching) Icons.Default.Cameraswitch else Icons.Default.VideocamOff, Pose.onVideo,
                    Modifier.align(Alignment.BottomStart).padding(SPAD),
                    stills = if (switching) emptyList() else listOf(Icons.Default.Videocam),
                    caption = if (switching) "Switching camera…" else "Camera is off",
                    onClick = if (switching) null else onSwitchCamera,
                )
            }
        }
        else -> null
    }
    Tile(participant, tile.mine, tile.speaking, micOn, modifier,
        paused, tile.paused, onClick, onDoubleClick, grey, content)
}

// The self-view: a small draggable tile that sits in a corner of the stage,
// shows the local camera and optionally offers a camera-switch button. Dropping
// it after a drag snaps it to the nearest corner.
@Composable
internal fun BoxWithConstraintsScope.SelfView(
    renderer: VideoRenderer,
    corner: Corner,
    onCorner: (Corner) -> Unit,
    wide: Boolean,
    /** Switch-camera control pinned to this tile's top-end corner. Null hides it. */
    onSwitchCamera: (() -> Unit)? = null,
    /** Draw the camera locally mirrored. */
    mirror: Boolean = true,
) {
    // A 16:9 tile when wide, a portrait tile otherwise.
    val w = if (wide) 128.dp else 96.dp
    val h = if (wide) 72.dp else 128.dp
    val density = LocalDensity.current
    val margin = 12.dp
    // Sizes go to pixels because the offset lambda and the drag deltas are in pixels.
    val stageW = with(density) { maxWidth.toPx() }
    val stageH = with(density) { maxHeight.toPx() }
    val tw = with(density) { w.toPx() }
    val th = with(density) { h.toPx() }
    val m = with(density) { margin.toPx() }
    // Live tile position while dragging; null means the tile sits at its corner.
    var drag by remember { mutableStateOf<Pair<Float, Float>?>(null) }
    // While dragging, the live position wins over the corner position.
    val origin = drag ?: selfViewOrigin(m, stageW, tw, stageH, th, corner)
    val ox = origin.first
    val oy = origin.second

    Box(
        modifier = Modifier
            .offset { IntOffset(ox.roundToInt(), oy.roundToInt()) }
            .size(w, h)
            .clip(RoundedCornerShape(12.dp))
            .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(12.dp))
            .pointerInput(corner, stageW, stageH) {
                // Keyed on corner and stage size so the gesture handlers restart with fresh
                // values, since their lambdas read those values when the detector starts.
                // onDragStart seeds drag from the resting corner; onDrag only moves a non-null
                // drag.
                detectDragGestures(
                    onDragStart = {
                        drag = selfViewOrigin(m, stageW, tw, stageH, th, corner)
                    },
                    onDragEnd = {
                        drag?.let { (cx, cy) ->
                            onCorner(Corner.nearest(tw / 2 + cx, th / 2 + cy, stageW, stageH))
                        }
                        drag = null
                    },
                    onDragCancel = { drag = null },
                    onDrag = { change, delta ->
                        change.consume()
                        drag = drag?.let { (cx, cy) ->
                            Pair(
                                (cx + delta.x).coerceIn(0f, stageW - tw),
                                (cy + delta.y).coerceIn(0f, stageH - th),
                            )
                        }
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Only the video is mirrored; the switch button is a sibling and keeps its normal
        // orientation.
        renderer.Local(modifier = Modifier.fillMaxSize().selfMirror(mirror))
        if (onSwitchCamera != null) {
            // Placed after the renderer so it draws on top of the video.
            SwitchCameraButton(
                onClick = onSwitchCamera,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp),
                28.dp,
            )
        }
    }

}

/**
 * Top-left pixel offset of the tile resting in a corner, inset by m. Example: stage 400x800 px,
 * tile 96x128, m 12; BOTTOM_END gives (292, 660).
 */
private fun selfViewOrigin(
    m: Float,
    stageW: Float,
    tw: Float,
    stageH: Float,
    th: Float,
    corner: Corner,
): Pair<Float, Float> = when (corner) {
    Corner.TOP_START -> m to m
    Corner.TOP_END -> stageW - tw - m to m
    Corner.BOTTOM_START -> m to stageH - th - m
    Corner.BOTTOM_END -> stageW - tw - m to stageH - th - m
}
