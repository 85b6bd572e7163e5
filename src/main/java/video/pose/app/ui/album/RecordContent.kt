/*
 * Compose pieces for a first-steps area. FirstSteps shows a full-width, gutter-padded column that
 * holds the background camera control only when its content has a background state. It passes that
 * control the change, retry and safety-retry callbacks from the same content object. FirstStepRow
 * draws one tappable, circle-clipped row with a leading icon, a title filling the spare width, and
 * a trailing chevron.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import video.pose.app.ui.BackgroundCameraControl
import video.pose.app.ui.theme.Pose

@Composable
internal fun FirstSteps(content: FirstStepsContent) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Pose.gutter),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        content.background?.let { background ->
            BackgroundCameraControl(
                state = background,
                onChange = content.onBackgroundCamera,
                onRetry = content.onRetryBackgroundCamera,
                onRetrySafety = content.onRetrySafety,
            )
        }
    }
}

@Composable
internal fun FirstStepRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    // Clip comes before clickable so the ripple and touch area follow the circle shape. Padding
    // comes last so the padded edges stay tappable.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description is used because the title text already names the row for
        // accessibility.
        Icon(imageVector = icon, contentDescription = null, Modifier.size(22.dp), tint = Pose.primary)
        Spacer(Modifier.width(12.dp))
        // A weight of 1 lets a long title take the free width and wrap to two lines before
        // ellipsizing, which keeps the chevron visible.
        Text(
            title,
            Modifier.weight(1f),
            Pose.textPrimary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall,
        )
        Text("›", color = Pose.textSecondary, style = MaterialTheme.typography.titleLarge)
    }
}
