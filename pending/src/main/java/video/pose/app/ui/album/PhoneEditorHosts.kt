package video.pose.app.ui.album

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import video.pose.app.ui.calls.presentFloatingBounds

/**
 * Hosts the phone palette ear, centred inside the floating bounds given by [placement].
 */
@Composable
internal fun PhonePaletteEarHost(
    placement: Modifier,
    palette: DrawState,
    enabled: Boolean,
    onColour: () -> Unit,
    onUndo: () -> Unit,
) {
    Box(
        modifier = placement.presentFloatingBounds(true),
        contentAlignment = Alignment.Center,
    ) {
        // The no-op fifth callback is remembered so the same lambda instance is passed on every
        // recomposition.
        PhonePaletteEar(palette, enabled, onColour, onUndo, remember { {} })
    }
}

/**
 * The crop editing controls: the crop palette for the draft being edited (if any), the timeline, and the
 * transport row.
 */
@Composable
internal fun CropEditorHost(
    editing: FrameDraft?,
    pictureAspect: Float?,
    enabled: Boolean,
    angleEnabled: Boolean,
    onAngle: () -> Unit,
    onDraft: (FrameDraft) -> Unit,
    timeline: @Composable () -> Unit,
    playing: Boolean,
    playEnabled: Boolean,
    onPlay: () -> Unit,
    onStepBack: () -> Unit,
    onStepForward: () -> Unit,
) {
    // With no draft being edited, the crop palette is left out and only the timeline and transport
    // are emitted.
    editing?.let {
        CropPalette(
            draft = it,
            pictureAspect = pictureAspect,
            enabled = enabled,
            angleEnabled = angleEnabled,
            onAngle = onAngle,
            onDraft = onDraft,
        )
    }
    // Emitted after the palette and before the transport; the caller's layout decides how these
    // stack.
    timeline()
    CropTransport(
        playing = playing,
        playEnabled = playEnabled,
        onPlay = onPlay,
        onStepBack = onStepBack,
        onStepForward = onStepForward,
    )
}
