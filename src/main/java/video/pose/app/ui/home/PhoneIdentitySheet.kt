/*
 * Shows a bottom sheet where one phone's name, colour and icon are edited as a draft, seeded from
 * its PhoneRow. Nothing leaves the sheet until Save, which passes the trimmed name and the chosen
 * keys to onCommit as one PhoneIdentity. The use-as-name button instead calls onUseAsName and then
 * closes the sheet.
 */
package video.pose.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import video.pose.app.album.PhoneIdentity
import video.pose.app.ui.GhostButton
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.settings.SectionTitle
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Edits how a phone shows: its name, colour and icon. Saving hands the typed identity to
 * [onCommit]; [onUseAsName] goes back to [displayName], the name the phone gives itself.
 */
@Composable
fun PhoneIdentitySheet(
    phone: PhoneRow,
    displayName: String,
    loggedIn: Boolean,
    onCommit: (PhoneIdentity) -> Unit,
    onDismiss: () -> Unit,
    onUseAsName: () -> Unit,
) {
    // The draft is keyed on phone.id, so opening the sheet for another phone starts a new draft.
    // For the same phone, typed edits survive recomposition even when phone.name changes.
    var name by remember(phone.id) { mutableStateOf(phone.name) }
    var color by remember(phone.id) { mutableStateOf(PhoneColor.of(phone.colorKey)) }
    var icon by remember(phone.id) { mutableStateOf(PhoneIcon.of(phone.iconKey)) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Pose.surface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
            SectionTitle(t("Name", "名称"))
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                singleLine = true,
                placeholder = { Text(displayName) },
                modifier = Modifier.fillMaxWidth(),
            )
            // Shown only when signed in and when the row's current name differs from displayName.
            // The typed draft is dropped, not committed.
            if (loggedIn && phone.name != displayName) {
                GhostButton(
                    label = t("Use “{name}”", "使用“{name}”", "name" to displayName),
                    onClick = { onUseAsName(); onDismiss() },
                )
            }
            Spacer(Modifier.height(12.dp))
            SectionTitle(t("Colour", "颜色"))
            FlowRow {
                // At most one colour is chosen. Tapping the chosen chip clears it to null, and
                // tapping another chip replaces it; the icon chips below work the same way.
                PhoneColor.entries.forEach { entry ->
                    FilterChip(
                        selected = color == entry,
                        onClick = { color = if (color == entry) null else entry },
                        label = { Text(entry.label) },
                        leadingIcon = { Box(Modifier.size(14.dp).clip(CircleShape).background(entry.fill)) },
                        modifier = Modifier.padding(end = 6.dp),
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            SectionTitle(t("Icon", "图标"))
            FlowRow {
                PhoneIcon.entries.forEach { entry ->
                    FilterChip(
                        selected = icon == entry,
                        onClick = { icon = if (icon == entry) null else entry },
                        label = { Text(entry.label) },
                        leadingIcon = { Icon(entry.glyph, contentDescription = null, Modifier.size(18.dp)) },
                        modifier = Modifier.padding(end = 6.dp),
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // Whitespace is trimmed, so an all-space name is saved as empty, and Home then falls
            // back to other names. Save does not call onDismiss itself.
            PrimaryButton(
                label = t("Save", "保存"),
                onClick = { onCommit(PhoneIdentity(name.trim(), color?.key, icon?.key)) },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}
