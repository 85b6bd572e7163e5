/*
 * Builds the rows of a settings screen in Compose: a group heading, a plain row that opens
 * something, one radio option of a single choice, and a category row with an icon and a summary
 * line. Each tappable row uses the same chain of modifiers. It fills the width and takes a minimum
 * height from the Pose theme. It clips to a 12.dp rounded shape before the click or select
 * modifier, so the ripple keeps the rounded corners, and it pads after it, so the padding is part
 * of the touch target. Text and icon colours come from Pose tokens, and a disabled state switches
 * titles and icons to the disabled colour.
 */
package video.pose.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.Pose

/** The heading of a group of settings. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
        color = Pose.textSecondary,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** A tappable row that opens something; a chevron marks it. */
@Composable
fun SettingsRow(title: String, onClick: () -> Unit) {
    // Order matters here: clip comes before clickable, so the press ripple is cut to the rounded
    // shape, and the vertical padding comes after it, so the 8.dp above and below still react to
    // taps.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Pose.row1)
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes all the space left over, so the chevron always sits at the end and a
        // long title wraps instead of pushing the chevron out.
        Text(title, Modifier.weight(1f), color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge)
        Icon(Icons.Rounded.ChevronRight, null, tint = Pose.textSecondary)
    }
}

/** One option of a single choice; a disabled option shows [disabledHint] under its title. */
@Composable
fun ChoiceRow(
    title: String,
    selected: Boolean,
    enabled: Boolean = true,
    disabledHint: String? = null,
    onClick: () -> Unit,
) {
    // selectable with the RadioButton role makes the whole row one selectable element for taps and
    // accessibility; with enabled false it ignores taps and reports the option as disabled.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Pose.row1)
            .clip(RoundedCornerShape(12.dp))
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null, so the radio button is only a picture of the state and not a second
        // touch target; all taps go through the row's selectable.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = if (enabled) Pose.textPrimary else Pose.textDisabled, style = MaterialTheme.typography.bodyLarge)
            // The hint shows only when both conditions hold, so an enabled option never shows it
            // even when one is passed, and a disabled option without a hint shows just its greyed
            // title.
            if (!enabled && disabledHint != null) {
                Text(disabledHint, color = Pose.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** A settings category: icon, title and its [summary], which shows in the warning colour when it needs attention. */
@Composable
fun CategoryRow(
    icon: ImageVector,
    title: String,
    summary: Summary,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Uses the taller row2 minimum, which fits a title with a summary under it; with enabled
    // false, clickable drops taps but the row still draws.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Pose.row2)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = if (enabled) Pose.primary else Pose.textDisabled)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = if (enabled) Pose.textPrimary else Pose.textDisabled, style = MaterialTheme.typography.bodyLarge)
            // An empty summary text leaves out the second line altogether; when there is text, its
            // attention flag chooses the warning colour over the secondary one.
            if (summary.text.isNotEmpty()) {
                Text(
                    summary.text,
                    color = if (summary.attention) Pose.warning else Pose.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The chevron keeps the secondary tint even when the row is disabled; only the icon and
        // title switch to the disabled colour.
        Icon(Icons.Rounded.ChevronRight, null, tint = Pose.textSecondary)
    }
}
