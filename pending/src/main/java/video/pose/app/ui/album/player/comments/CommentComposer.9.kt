package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.ui.t

/** Bar shown while a take could not be recorded, offering Retry and a confirmed Discard. */
@Composable
fun PendingTakeBar(onRetry: () -> Unit, onDiscard: () -> Unit) {
    // Discard is two-step: the Discard button only sets this flag, and onDiscard runs only from
    // the dialog's confirm. Plain remember means a pending confirmation is lost when the bar
    // leaves composition.
    var confirm by remember { mutableStateOf(false) }

    Row(
        modifier =
            Modifier.fillMaxWidth()
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(ComposerColors.field)
                .border(1.5.dp, ComposerColors.edge, RoundedCornerShape(28.dp))
                .padding(start = 18.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the message all leftover width, pushing both buttons to the end. The
        // polite live region lets screen readers announce it without interrupting.
        Text(
            t("Recording unavailable", "录音暂不可用"),
            color = ComposerColors.muted,
            fontSize = 15.sp,
            modifier = Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite },
        )
        // Clipping before clickable keeps the ripple inside the rounded shape. Retry calls onRetry
        // directly, with no confirmation.
        Box(
            modifier =
                Modifier.heightIn(min = Target)
                    .sizeIn(minWidth = 56.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .clickable(role = Role.Button, onClick = onRetry)
                    .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                t("Retry", "重试"),
                color = ComposerColors.goldInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Box(
            modifier =
                Modifier.heightIn(min = Target)
                    .sizeIn(minWidth = 72.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .clickable(role = Role.Button) { confirm = true }
                    .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                t("Discard", "放弃"),
                color = ComposerColors.goldInk,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    if (confirm) {
        // The flag is cleared before onDiscard runs, so the dialog closes even if the caller keeps
        // this bar on screen. Dismissing clears the flag without discarding.
        DiscardPendingDialog(
            onConfirm = {
                confirm = false
                onDiscard()
            },
            onDismiss = { confirm = false },
        )
    }
}
