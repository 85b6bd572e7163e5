package video.pose.app.ui.album

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.ui.theme.Pose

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
                // Null leaves selection unset, so plain buttons are not announced as selectable.
                if (selected != null) this.selected = selected
            },
        contentAlignment = Alignment.Center
    ) {
        val tint = if (enabled) Pose.onVideo else Pose.textDisabled
        // Only sizes above the default get the 28dp icon. The default and smaller sizes keep 24dp.
        Icon(icon, null, Modifier.size(if (size > ViewingButtonSize) 28.dp else 24.dp), tint)
    }
}

/** Appelle onHide après delayMs tant que active est vrai ; chaque nouveau toucher relance le délai. */
@Composable
fun ViewingAutoHide(
    active: Boolean,
    touches: Int,
    delayMs: Long = 3_000,
    onHide: () -> Unit,
) {
    // Read through updated state so that a new onHide lambda from recomposition is still called
    // without restarting the timer.
    val hide by rememberUpdatedState(onHide)
    // Keyed on touches, so each new touch cancels the pending delay and starts a fresh one.
    // Turning active off cancels it without hiding.
    LaunchedEffect(active, touches) {
        if (!active) return@LaunchedEffect
        delay(delayMs)
        hide()
    }
}
