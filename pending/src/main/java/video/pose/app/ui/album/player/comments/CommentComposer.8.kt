package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.ui.t

/** Minimum height of a touch target. */
private val Target = 48.dp

/**
 * Bar shown after a recording has been discarded, offering a way to undo it.
 */
@Composable
fun DiscardedBar(onUndo: () -> Unit) {
    // With a 56dp minimum height, a 28dp corner radius gives round ends. The end padding is only
    // 4dp because the Undo box adds its own padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(ComposerColors.field)
            .border(1.5.dp, ComposerColors.edge, RoundedCornerShape(28.dp))
            .padding(start = 18.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the leftover width, which pushes Undo to the end edge.
        Text(
            text = t("Recording discarded", "录音已放弃"),
            color = ComposerColors.muted,
            fontSize = 17.sp,
            modifier = Modifier.weight(1f),
        )
        // Order matters here. Clipping before clickable keeps the ripple inside the rounded shape,
        // and padding after clickable makes the padded area tappable too. The 48dp minimum height
        // and 72dp width keep the Undo target at least touch-target size.
        Box(
            modifier = Modifier
                .heightIn(min = Target)
                .sizeIn(minWidth = 72.dp)
                .clip(RoundedCornerShape(24.dp))
                .clickable(role = Role.Button, onClick = onUndo)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = t("Undo", "撤销"),
                color = ComposerColors.goldInk,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
