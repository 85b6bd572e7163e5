package video.pose.app.ui.album

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.HorizontalRule
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import video.pose.app.ui.t

@Composable
private fun RecordingIndicator(elapsedSec: Long) {
    // A fixed 48 dp height with an 8 dp red dot and a bold white time.
    Row(
        modifier = Modifier.height(48.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        androidx.compose.foundation.Canvas(modifier = Modifier.size(8.dp), onDraw = { drawCircle(color = Color.Red) })
        Text(
            text = t("REC %d:%02d", "录制中 %d:%02d").format(elapsedSec / 60, elapsedSec % 60),
            style = MaterialTheme.typography.labelLarge,
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * pointerInput(Unit) never restarts the gesture block on recomposition, so the tool kind is passed
 * as a lambda to read the current selection on each gesture.
 */
internal fun Modifier.markInput(
    kind: () -> MarkKind,
    toContent: (Offset) -> Pair<Int, Int>?,
    onMove: (List<Int>) -> Unit,
    onStroke: (List<Int>) -> Unit,
    onTransform: (Float, Offset, Offset?) -> Unit,
    onDown: () -> Unit,
    onTransformEnd: () -> Unit,
    level: MarkLevelInput?,
    admission: GestureAdmission?
): Modifier = pointerInput(Unit) {
    // Gesture handling runs inside its own coroutine scope.
    coroutineScope {
        markInputGestures(
            scope = this,
            onDown = onDown,
            admission = admission,
            level = level,
            kind = kind,
            onTransform = onTransform,
            onMove = onMove,
            toContent = toContent,
            onTransformEnd = onTransformEnd,
            onStroke = onStroke
        )
    }
}

// Glyph for the line tool in the marking toolbar.
internal val LineIcon: ImageVector =
    ImageVector.Builder("Line", 24.dp, 24.dp, 24f, 24f).apply {
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round) {
            // One diagonal from the lower left (4, 20) to the upper right (16 units across, 16 up)
            // inside the 24-unit viewport, with a 2-unit round-capped stroke.
            moveTo(4f, 20f); lineTo(20f, 4f)
        }
    }.build()

// Marking toolbar: cancel or recording time, the mark tools, an optional face menu
// and the Done button.
@Composable
internal fun MarkToolkit(
    draft: MarkDraft,
    enabled: Boolean,
    tools: Boolean,
    active: MarkKind?,
    elapsedSec: Long?,
    onKind: (MarkKind) -> Unit,
    onUndo: () -> Unit,
    onDone: () -> Unit,
    onCancel: (() -> Unit)?,
    face: (@Composable () -> Unit)? = null,
    dense: Boolean = false,
    levels: Boolean = false
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = if (dense) 0.dp else 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Cancel and the recording time share the leading slot; when both are supplied, only
        // Cancel is shown.
        if (onCancel != null) {
            ReviewIcon(
                Icons.Rounded.Close,
                t("Cancel", "取消"),
                enabled
            ) { onCancel() }
        } else if (elapsedSec != null) {
            RecordingIndicator(elapsedSec)
        }
        if (tools) {
            ReviewIcon(
                Icons.Rounded.NorthEast,
                t("Arrow", "箭头"),
                enabled,
                selected = active == MarkKind.ARROW
            ) { onKind(MarkKind.ARROW) }
            ReviewIcon(
                LineIcon,
                t("Line", "直线"),
                enabled,
                selected = active == MarkKind.LINE
            ) { onKind(MarkKind.LINE) }
            ReviewIcon(
                Icons.Rounded.Draw,
                t("Pen", "画笔"),
                enabled,
                selected = active == MarkKind.PEN
            ) { onKind(MarkKind.PEN) }
            // The level tool appears only when levels is set; the other three tools always show
            // together when tools is set.
            if (levels) ReviewIcon(
                Icons.Rounded.HorizontalRule,
                t("Level", "水平线"),
                enabled,
                selected = active == MarkKind.LEVEL
            ) { onKind(MarkKind.LEVEL) }
            // Undo stays disabled while the draft has no shapes, even when the toolbar is enabled.
            ReviewIcon(
                Icons.Rounded.Undo,
                t("Undo", "撤销"),
                enabled && draft.shapes.isNotEmpty()
            ) { onUndo() }
        }
        // The face menu sits right next to the tools; the Done button floats to the
        // opposite corner with empty space between.
        face?.invoke()
        Spacer(Modifier.weight(1f))
        // The 48 dp minimum height keeps the Done button's touch target from shrinking when the
        // row is dense.
        TextButton(
            onClick = onDone,
            enabled = enabled,
            modifier = Modifier.heightIn(min = 48.dp)
        ) {
            Text(t("DONE", "保存"), color = Color.White)
        }
    }
}

@Composable
private fun ActionLabel(text: String) {
    // Fade the new label in while the old one fades out, over 240 ms.
    // The letters keep a readable scrim behind them so they stay clear on any photo.
    androidx.compose.animation.AnimatedContent(
        targetState = text,
        transitionSpec = { fadeIn(tween(240)) togetherWith fadeOut(tween(240)) },
        label = "markLabel"
    ) { current ->
        Box(
            Modifier
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            // This uses the content lambda's current, not text, so the outgoing label keeps its
            // old wording while it fades out.
            Text(text = current, color = Color.White, style = MaterialTheme.typography.labelMedium)
        }
    }
}
