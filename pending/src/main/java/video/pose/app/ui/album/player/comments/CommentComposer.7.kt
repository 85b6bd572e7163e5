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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

// The take bar of the comment composer: a row with a play button, the bars,
// the take's duration and kind, and a discard control.
@Composable
fun TakeBar(
    take: TakeResult,
    onPlay: () -> Unit,
    onDiscard: () -> Unit,
    canDiscard: Boolean = true,
) {
    // Corner radius 28dp is half the 56dp minimum height, so at that height the row's ends are
    // full semicircles. Clipping before the background keeps the fill inside the rounded outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(ComposerColors.field)
            .border(1.5.dp, ComposerColors.edge, RoundedCornerShape(28.dp))
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // left to right: play, the bars, the take's length, then its kind
        Box(
            modifier = Modifier
                .size(Target)
                .clip(CircleShape)
                .background(Pose.surface)
                .border(1.5.dp, ComposerColors.edge, CircleShape)
                .clickable(
                    onClickLabel = t("Play", "\u64ad\u653e"),
                    role = Role.Button,
                    onClick = onPlay,
                )
                .semantics { contentDescription = t("Play", "\u64ad\u653e") },
            contentAlignment = Alignment.Center,
        ) {
            // No description here because the enclosing Box already carries the "Play" label and
            // description; a second one on the icon would be announced twice.
            Icon(
                imageVector = Icons.Rounded.PlayArrow,
                contentDescription = null,
                tint = ComposerColors.text,
            )
        }
        Spacer(Modifier.width(10.dp))
        Bars()
        Spacer(Modifier.width(10.dp))
        // Without a weight, the length keeps its natural width and is never shortened.
        Text(
            text = timeTag(take.durationMs),
            color = ComposerColors.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.width(10.dp))
        // Only this text has a weight, so it takes the leftover width and truncates to one line,
        // keeping the discard control in the row.
        Text(
            text = take.kind.words(),
            modifier = Modifier.weight(1f),
            color = ComposerColors.muted,
            fontSize = 17.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // This control is always present; canDiscard only switches it between enabled and
        // disabled.
        ComposerIcon(
            icon = Icons.Rounded.Close,
            label = t("Discard", "\u653e\u5f03"),
            onClick = onDiscard,
            enabled = canDiscard,
            tint = ComposerColors.muted,
        )
    }
}
