/*
 * Draws zoom out, a tappable scale readout and zoom in in one row, with no zoom arithmetic of its
 * own: each tap only calls the matching callback, and the caller owns [scale] and passes the new
 * value back in. The readout disc both shows the scale and resets it, and its spoken text is
 * rebuilt from [scale] on each change.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material.icons.rounded.ZoomOut
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Zoom out, a reset disc showing the current scale, and zoom in; one enabled flag governs all
 * three.
 */
@Composable
fun ZoomStepper(
    scale: Float,
    enabled: Boolean,
    onZoomOut: () -> Unit,
    onReset: () -> Unit,
    onZoomIn: () -> Unit,
    modifier: Modifier = Modifier,
    buttonSize: Dp = ViewingButtonSize
) {
    // Items sit 4dp apart, and each of the three is given [buttonSize], so the row's size follows
    // that one parameter.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // This stays tappable at any scale while [enabled] is true; any lower limit on zoom has to
        // be applied by the caller in [onZoomOut].
        ViewingButton(
            icon = Icons.Rounded.ZoomOut,
            description = t("Zoom out", "缩小"),
            size = buttonSize,
            enabled = enabled,
            selected = null,
            onClick = onZoomOut
        )
        // Keyed on scale so the spoken state is rebuilt when the zoom changes; a stale lambda
        // would keep announcing the old value.
        val resetSemantics = remember<SemanticsPropertyReceiver.() -> Unit>(scale) {
            {
                // The disc has no icon, so this text is its only spoken name.
                contentDescription = t("Reset zoom", "重置缩放")
                // Uses the plain Float text, while the visible label is rounded to one decimal.
                stateDescription = "${scale}×"
            }
        }
        // When [enabled] is false, taps are ignored, but nothing here fades the disc or its label.
        Box(
            Modifier
                .size(buttonSize)
                .viewingDisc()
                .clickable(enabled = enabled, role = Role.Button, onClick = onReset)
                .semantics(properties = resetSemantics),
            contentAlignment = Alignment.Center
        ) {
            // Locale.ROOT keeps a dot as the decimal mark on every device; for example, 1.234f
            // shows as "1.2×" while the spoken state reads "1.234×".
            Text(
                String.format(Locale.ROOT, "%.1f×", scale),
                color = Pose.onVideo,
                style = MaterialTheme.typography.labelLarge
            )
        }
        // Mirrors the zoom-out button and only calls [onZoomIn].
        ViewingButton(
            icon = Icons.Rounded.ZoomIn,
            description = t("Zoom in", "放大"),
            size = buttonSize,
            enabled = enabled,
            selected = null,
            onClick = onZoomIn
        )
    }
}
