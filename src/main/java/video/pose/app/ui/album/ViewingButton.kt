/*
 * Draws a round, tappable button to lay over video: a Box of the given size takes the viewingDisc
 * look, selected styling only when selected is true, and a centred icon. A disabled button ignores
 * taps and greys its icon.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.Pose

/**
 * Default diameter; any larger size gets the bigger icon.
 */
internal val ViewingButtonSize = 48.dp

/** Bouton rond posé sur la vidéo ; l'icône grandit quand le bouton dépasse la taille par défaut. */
@Composable
fun ViewingButton(
    icon: ImageVector,
    description: String,
    size: Dp = ViewingButtonSize,
    enabled: Boolean = true,
    selected: Boolean? = null,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size)
            .viewingDisc(selected == true)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = description
                // Null leaves the selected state out of semantics, so plain buttons don't report
                // as unselected.
                if (selected != null) this.selected = selected
            },
        contentAlignment = Alignment.Center
    ) {
        val tint = if (enabled) Pose.onVideo else Pose.textDisabled
        // No icon description, since the Box carries it; e.g. size 56.dp exceeds 48.dp and gives a
        // 28.dp icon, 48.dp gives 24.dp.
        Icon(icon, null, Modifier.size(if (size > ViewingButtonSize) 28.dp else 24.dp), tint)
    }
}
