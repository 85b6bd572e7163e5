package video.pose.app.ui.calls

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import video.pose.app.ui.theme.Pose

// The self-view: a small draggable tile that sits in a corner of the stage,
// shows the local camera and optionally offers a camera-switch button. Dropping
// it after a drag snaps it to the nearest corner.
@Composable
private fun BoxWithConstraintsScope.SelfView(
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
        renderer.Local(modifier = selfMirror(Modifier.fillMaxSize(), mirror))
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
