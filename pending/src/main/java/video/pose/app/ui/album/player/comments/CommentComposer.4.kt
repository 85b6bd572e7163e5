package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.ui.t

/**
 * Minimum touch size for every tappable element here; 48dp is the Material accessibility guideline
 * for touch targets.
 */
private val Target: Dp = 48.dp

@Composable
fun DrawingChip(onRemove: () -> Unit, onEdit: () -> Unit) {
  // A 56dp minimum height fits the 48dp targets with room to spare. The small end padding is
  // enough because the close button brings its own 48dp area.
  Row(
      Modifier.fillMaxWidth()
          .heightIn(min = 56.dp)
          .clip(RoundedCornerShape(24.dp))
          .background(ComposerColors.field)
          .border(1.5.dp, ComposerColors.edge, RoundedCornerShape(24.dp))
          .padding(start = 16.dp, end = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
  ) {
    // The icon has no description because the Box's semantics already announce the chip.
    Icon(
        Icons.Rounded.Edit,
        null,
        Modifier.size(22.dp),
        tint = ComposerColors.goldInk,
    )
    Spacer(Modifier.width(10.dp))
    // weight(1f) stretches the edit tap area across all space left of the close button. heightIn
    // keeps it at least 48dp tall.
    Box(
        Modifier.weight(1f)
            .heightIn(min = Target)
            .clip(RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onEdit)
            .semantics {
              contentDescription = t("Drawing attached, tap to edit", "已附加绘图，点击编辑")
            },
        contentAlignment = Alignment.CenterStart,
    ) {
      Text(
          text = t("Drawing", "绘图"),
          color = ComposerColors.text,
          fontSize = 16.sp,
      )
    }
    ComposerIcon(
        Icons.Rounded.Close,
        t("Remove drawing", "移除绘图"),
        onRemove,
        tint = ComposerColors.muted,
    )
  }
}


@Composable
fun ComposerIcon(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tint: Color = ComposerColors.ink,
) {
  // onClick runs only while enabled. The guard skips the callback even if IconButton delivers a
  // click while disabled.
  IconButton(
      onClick = { if (enabled) onClick() },
      modifier = Modifier.size(Target).sizeIn(minWidth = Target, minHeight = Target),
      enabled = enabled,
  ) {
    Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(24.dp))
  }
}

private object ComposerColors {
  /**
   * The getters are composable because they read MaterialTheme from composition. They can only be
   * called inside composables, and they follow theme changes.
   */
  @get:Composable
  val canvas: Color
    get() = MaterialTheme.colorScheme.surface

  @get:Composable
  val field: Color
    get() = MaterialTheme.colorScheme.surfaceContainerLow

  @get:Composable
  val edge: Color
    get() = MaterialTheme.colorScheme.outlineVariant

  @get:Composable
  val gold: Color
    get() = AlbumColors.brandTeal()

  @get:Composable
  val goldInk: Color
    get() = MaterialTheme.colorScheme.primary

  @get:Composable
  val text: Color
    get() = MaterialTheme.colorScheme.onSurface

  @get:Composable
  val muted: Color
    get() = MaterialTheme.colorScheme.onSurfaceVariant

  @get:Composable
  val ink: Color
    get() = MaterialTheme.colorScheme.onPrimary
}
