package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

@Composable
private fun FollowPill(modifier: Modifier, onFollow: () -> Unit) {
    // The pill is kept at least 48dp tall. Clip comes before background so the fill is cut to the
    // circle, and the border draws along the same circle outline.
    TextButton(
        onClick = onFollow,
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .background(Pose.sunken)
            .border(1.5.dp, Pose.outline, CircleShape),
    ) {
        Text(
            text = t("Follow", "关注"),
            color = Pose.primary,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun NewDivider() {
    // One colour is shared by both lines and the label so they read as one marker.
    val blue = Pose.primary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both dividers take equal weight, so they split the leftover width evenly and the label
        // stays centred.
        HorizontalDivider(Modifier.weight(1f), color = blue)
        Text(
            t("New", "新"),
            color = blue,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        HorizontalDivider(Modifier.weight(1f), color = blue)
    }
}
