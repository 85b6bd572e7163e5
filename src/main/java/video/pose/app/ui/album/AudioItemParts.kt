package video.pose.app.ui.album

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseColors

/**
 * A thin vertical line walking across a picture-less (audio) tile as its track plays.
 * Drawn in the shared accent. A no-op for a zero duration or an empty canvas.
 */
@Composable
fun AudioPlayhead(positionMs: Long, durationMs: Long, modifier: Modifier = Modifier) {
    val accent = Pose.primary
    Canvas(modifier.fillMaxSize()) {
        if (durationMs <= 0 || size.width <= 0f || size.height <= 0f) return@Canvas
        // The 16:9 picture fitted into the canvas and centred in it.
        val aspect = 16f / 9f
        // Width of the fitted picture, which is the canvas width unless the height is the tighter
        // limit. A 320×90 canvas gives min(320, 160) = 160, so the picture is 160×90 with an 80px
        // inset on each side and a top of 0.
        val side = minOf(size.width, size.height * aspect)
        val squareHeight = side / aspect
        val inset = (size.width - side) / 2
        val top = (size.height - squareHeight) / 2
        val x = inset + audioPlayheadFraction(positionMs, durationMs) * side
        drawLine(
            color = accent,
            start = Offset(x, top),
            end = Offset(x, top + squareHeight),
            strokeWidth = 2.dp.toPx(),
        )
    }
}

/**
 * The shared audio tile mark: [Icons.Rounded.Headphones]. Off a picture it is drawn in [tint];
 * on a picture it is drawn in [PoseColors.dark].onVideo over a dark shadow shifted 1dp down.
 */
@Composable
fun AudioGlyph(modifier: Modifier = Modifier, onPicture: Boolean = true, size: Dp = 14.dp, tint: Color = PoseColors.dark.onVideo) {
    if (!onPicture) {
        Icon(Icons.Rounded.Headphones, t("Audio", "音频"), modifier.size(size), tint = tint)
    } else {
        Box(modifier.size(size)) {
            // This shadow copy has no content description, so the mark is announced only once.
            Icon(Icons.Rounded.Headphones, contentDescription = null, modifier = Modifier.fillMaxSize().offset(y = 1.dp), tint = Pose.black.copy(alpha = 0.7f))
            Icon(Icons.Rounded.Headphones, contentDescription = t("Audio", "音频"), modifier = Modifier.fillMaxSize(), tint = PoseColors.dark.onVideo)
        }
    }
}

/**
 * How far across a waveform line the playhead sits, 0..1 — [AudioPlayhead] draws to this
 * fraction. The played share is clamped to 0..1 and mapped into 0.03125..0.96875, so the
 * line stays inset from both edges; with nothing playing (zero duration) it sits at the start.
 */
fun audioPlayheadFraction(positionMs: Long, durationMs: Long): Float {
    // The duration check guards the division. A position below zero or past the end pins to the
    // matching edge.
    val played = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    // Maps the played share onto 1/32..31/32 of the picture width: 0 gives 0.03125, 0.5 gives 0.5
    // and 1 gives 0.96875.
    return 0.9375f * played + 0.03125f
}
