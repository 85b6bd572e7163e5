package video.pose.app.ui.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import video.pose.app.support.SupportController
import video.pose.app.support.SupportUiState
import video.pose.app.ui.theme.Pose

/**
 * Header for the support screen: a scope line, a disclosure with a Details link, then starter
 * chips only when the gating condition below holds.
 */
@Composable
internal fun Intro(
    state: SupportUiState,
    controller: SupportController,
    onDetails: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = SupportCopy.scope(state.signedIn),
            style = SupportType.row().copy(fontWeight = FontWeight.Medium),
            color = Pose.textPrimary,
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The trailing " · " separates the disclosure from the Details link in the same row,
            // so the two read as one line.
            Text(
                text = SupportCopy.disclosure() + " · ",
                color = Pose.textSecondary,
                style = SupportType.small(),
            )
            // >=44dp touch target ("Details" link).
            Text(
                text = SupportCopy.details(),
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .clickable(role = Role.Button, onClick = onDetails)
                    .padding(vertical = 14.dp),
                color = Pose.primary,
                style = SupportType.small().copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // Chips are shown before the first turn, once loaded and enabled; the set depends on sign-in.
        if (state.turns.isEmpty() && state.loaded && state.enabled) {
            Chips(state.signedIn, controller)
        }
    }
}

@Composable
private fun Chips(
    signedIn: Boolean,
    controller: SupportController,
) {
    // The code chip appears in both sets. Signed-in users get upload and demo chips, signed-out
    // users get password and install chips instead, so the set follows sign-in state.
    val items = if (signedIn) {
        listOf(
            SupportCopy.chipCode(),
            SupportCopy.chipUpload(),
            SupportCopy.chipDemo(),
        )
    } else {
        listOf(
            SupportCopy.chipCode(),
            SupportCopy.chipPassword(),
            SupportCopy.chipInstall(),
        )
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Chips render in list order, each row taking the same controller.
        items.forEach { text ->
            ChipRow(text = text, controller = controller)
        }
    }
}
