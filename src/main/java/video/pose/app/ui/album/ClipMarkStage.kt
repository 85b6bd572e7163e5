package video.pose.app.ui.album

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import video.pose.app.album.ClipFrame
import video.pose.app.album.MarkDrawing
import video.pose.app.ui.t

/**
 * The clip player's picture ([video] its size, as [rememberVideoSize] follows it), framed by [frame], with the drawing of
 * the mark at the frame on show ([drawn]) over it; while [draft] is
 * open (a paused frame being marked) strokes on the picture add shapes of the draft's tool to it through [onDraft]; with the
 * Level tool a drag lays a level line, and the selected level's handles move, tilt or copy it. Picture and drawing are
 * zoomed to [viewport].
 */
@Composable
internal fun ClipMarkStage(
    player: Player,
    video: VideoSize,
    drawn: MarkDrawing?,
    draft: MarkDraft?,
    onDraft: (MarkDraft) -> Unit,
    modifier: Modifier = Modifier,
    frame: ClipFrame? = null,
    viewport: PlaybackViewport = PlaybackViewport(),
) {
    val editor = rememberMarkLevelEditor()
    // The gesture block outlives recompositions, so it reads the open draft through this.
    val current by rememberUpdatedState(draft)
    var live by remember { mutableStateOf<MarkDrawing.Shape?>(null) }
    BoxWithConstraints(modifier.testTag("clip-stage")) {
        val size = IntSize(constraints.maxWidth, constraints.maxHeight)
        val rect = contentRect(size.width.toFloat(), size.height.toFloat(),
            if (video.width > 0 && video.height > 0) video.width * video.pixelWidthHeightRatio / video.height else null)
        // The picture wears the take's frame (crop, turns, level angle and mirror); the box keeps it within the stage.
        Box(Modifier.fillMaxSize().clipToBounds().zoomed(viewport)) {
            SharedPlayerSurface(player, Modifier.fillMaxSize().framedPicture(frame,
                if (video.width > 0 && video.height > 0) video.width * video.pixelWidthHeightRatio / video.height else null, size)
                .testTag("clip-stage-picture"))
        }
        // A level being moved or tilted shows as the editor's preview in place of its kept shape, with its handles over it.
        val shown = editor.shown(draft?.drawing ?: drawn)
        MarkDrawingOverlay(shown, rect, Modifier.fillMaxSize().clipToBounds().zoomed(viewport).then(
            if (shown != null) Modifier.semantics { contentDescription = t("Drawing on this frame", "此画面上的绘图") } else Modifier,
        ), live = live ?: editor.live)
        MarkLevelHandles(draft, editor, rect, Modifier.fillMaxSize().clipToBounds().zoomed(viewport))
        if (draft != null) MarkCanvasInput(
            Modifier.fillMaxSize(), editor, { current }, { current != null }, { current?.kind ?: MarkKind.ARROW },
            { rect }, { 1f },
            toContent = { touchToContent(it.x, it.y, size, rect, viewport) },
            onDraft = onDraft,
            onMove = { points -> live = if (points.isEmpty()) null else current?.stroke(points, rect) },
            onStroke = { points ->
                live = null
                current?.let { d -> onDraft(d.add(d.stroke(points, rect))) }
            },
            onTransform = { _, _, _ -> },
            onDown = {},
        )
    }
}

/** [player]'s video size as state: a size the player learns after the last composition (a paused first frame) is drawn too. */
@Composable
internal fun rememberVideoSize(player: Player): State<VideoSize> = produceState(player.videoSize, player) {
    val listener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) { value = videoSize }
    }
    value = player.videoSize
    player.addListener(listener)
    awaitDispose { player.removeListener(listener) }
}

/** Zooms to [viewport]: its scale about the stage's centre, then its pan, as [touchToContent] reads a touch back. */
private fun Modifier.zoomed(viewport: PlaybackViewport): Modifier = graphicsLayer {
    scaleX = viewport.scale
    scaleY = viewport.scale
    translationX = viewport.x
    translationY = viewport.y
}
