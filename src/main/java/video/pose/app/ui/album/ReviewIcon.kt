package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.selectedRing

// The trigger's 48 dp circle, under its own name beside ClipPlaybackControlsKt's public 28 dp ReviewIconSize.
private val ReviewIconTarget = 48.dp

/**
 * The review trigger: a circular icon with a plain tooltip showing [description].
 *
 * [active] gives the icon the selected fill and a selected ring; [expanded] gives it a surface fill.
 * [caption], when set, is shown under the icon, and [status] is exposed as the state description.
 * [dimmed] draws the icon in the disabled tint while it stays clickable.
 */
@Composable
fun ReviewIcon(
    icon: ImageVector,
    description: String,
    enabled: Boolean = true,
    active: Boolean = false,
    caption: String? = null,
    expanded: Boolean = false,
    status: String? = null,
    dimmed: Boolean = false,
    onClick: () -> Unit,
) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(description) } },
        state = rememberTooltipState(),
    ) {
        // When both flags are set, active wins and the expanded fill is not shown.
        val fill = when {
            active -> Pose.selected // the accent tint
            expanded -> Pose.surface // panel open: a fill
            else -> Color.Transparent
        }
        // The selected ring: a second signal so "active" does not rely on the accent tint alone.
        val ring = if (active) Modifier.border(selectedRing, Pose.primary, CircleShape) else Modifier
        // Clip comes before background and clickable so both the fill and the press ripple are
        // bounded by the circle. The border follows the background so the ring draws over the
        // fill.
        Column(
            Modifier
                .size(ReviewIconTarget)
                .clip(CircleShape)
                .background(fill)
                .then(ring)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .semantics {
                    contentDescription = description
                    // Reports the same active state that the ring and fill show visually.
                    selected = active
                    // When status is null, no state description is set rather than an empty one.
                    status?.let { stateDescription = it }
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Disabled and dimmed share one tint. Only enabled stops clicks, so a dimmed icon
            // still responds to taps.
            val tint = if (!enabled || dimmed) Pose.textDisabled else Pose.textPrimary
            // No own description: the Column's semantics already carry it, so screen readers
            // announce the button only once.
            Icon(icon, null, Modifier.size(24.dp), tint = tint)
            if (caption != null) {
                Text(
                    caption,
                    color = Pose.textSecondary,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
