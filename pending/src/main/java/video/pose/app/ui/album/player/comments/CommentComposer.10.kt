package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t

/** Asks before a pending take is thrown away. */
@Composable
private fun DiscardPendingDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Back or an outside tap runs onDismiss, so only the confirm button discards.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("Discard this take?", "\u4e22\u5f03\u8fd9\u6bb5\u5f55\u5236\uff1f")) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(t("Discard", "\u4e22\u5f03")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(t("Cancel", "\u53d6\u6d88")) }
        },
    )
}

/**
 * Ten rounded vertical strokes of fixed heights, each centred on the canvas's
 * middle line: a static level-meter glyph.
 */
@Composable
private fun Bars() {
    val bars = ComposerColors.text
    Canvas(Modifier.width(56.dp).height(28.dp)) {
        val heights = floatArrayOf(0.35f, 0.8f, 0.5f, 1.0f, 0.45f, 0.7f, 0.3f, 0.9f, 0.55f, 0.4f)
        // Each bar gets an equal slot and sits at its centre. With 56dp and ten heights, slots are
        // 5.6dp wide and the first bar is at 2.8dp.
        val slot = size.width / heights.size
        heights.forEachIndexed { i, frac ->
            val half = size.height * frac / 2f
            val x = slot * i + slot / 2f
            drawLine(
                color = bars,
                start = Offset(x, size.height / 2f - half),
                end = Offset(x, size.height / 2f + half),
                strokeWidth = 2.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Because this `when` is an expression over the enum, a new TakeKind will not compile until it
 * gets a label here.
 */
fun TakeKind.words(): String = when (this) {
    TakeKind.VOICE_COMMENT -> t("Voice comment", "\u8bed\u97f3\u8bc4\u8bba")
    TakeKind.VOICE_OVER -> t("Voice-over", "\u8bb2\u89e3")
    TakeKind.FEEDBACK -> t("Feedback video", "\u53cd\u9988\u89c6\u9891")
}
