package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Size of the tappable area of a composer icon.
private val Target = 48.dp

/**
 * If both flags are set, large decides the font size and vertical padding, while compact still
 * narrows the horizontal padding.
 */
@Composable
fun TimeTag(ms: Long, large: Boolean = false, compact: Boolean = false) {
    Box(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(ComposerColors.tagBg)
            .padding(horizontal = if (compact) 6.dp else 10.dp, vertical = if (large) 6.dp else 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            timeTag(ms),
            color = ComposerColors.goldInk,
            fontSize = if (large) 20.sp else if (compact) 14.sp else 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

@Composable
fun ComposerIcon(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tint: Color = ComposerColors.text,
) {
    // Clipping comes before clickable so the press ripple stays inside the 48dp circle.
    Box(
        Modifier
            .size(Target)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own because the surrounding Box already gives the
        // label, so screen readers announce it once. When disabled, the disabled colour replaces
        // any custom tint.
        Icon(icon, null, Modifier.size(26.dp), tint = if (enabled) tint else ComposerColors.disabled)
    }
}
