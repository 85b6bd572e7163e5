/*
 * Shows a bottom sheet over a dimmed full-screen scrim that collects one short name, plus a rename
 * wrapper for clips. NameDialog keeps the typed text in local state seeded from the initial value
 * and focuses the field once when it appears. Back press, a scrim tap and Cancel all go to
 * onDismiss. Save passes the trimmed text to onSave, and only while canSave accepts it.
 * RenameRunDialog fills NameDialog's parameters from a Clip, treating the default title as an
 * empty field.
 */
package video.pose.app.ui.album

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import video.pose.app.album.Clip
import video.pose.app.ui.Caption
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** A single-field bottom sheet for entering a name. */
@Composable
fun NameDialog(
    title: String,
    initial: String,
    hint: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
    action: String = t("Save", "保存"),
    canSave: (String) -> Boolean = { true },
) {
    // The remember has no key, so the field is seeded from initial only on first composition; a
    // later change to initial does not reset what the user typed.
    var text by remember { mutableStateOf(initial) }
    val interaction = remember { MutableInteractionSource() }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, this effect runs once when the dialog enters composition, after the
    // focusRequester modifier below has been attached.
    LaunchedEffect(Unit) { focus.requestFocus() }
    BackHandler(onBack = onDismiss)
    Box(Modifier.fillMaxSize()) {
        // Full-screen scrim behind the panel. A null indication means taps show no ripple, and any
        // tap on it dismisses.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Pose.colors.scrim)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = onDismiss,
                ),
        )
        // The lifted panel keeps the field in view above the keyboard.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = Pose.sheetRadius, topEnd = Pose.sheetRadius))
                .background(Pose.surface)
                .navigationBarsPadding()
                .imePadding()
                .padding(start = Pose.gutter, top = 12.dp, end = Pose.gutter, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = Pose.textPrimary, style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(40) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus),
            )
            Caption(hint)
            // End-aligned buttons, each at least 48 dp tall.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End,
            ) {
                TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(t("Cancel", "取消"), color = Pose.textSecondary)
                }
                // Horizontal padding of 4 dp on each side gives an 8 dp gap between the two
                // buttons.
                Spacer(Modifier.padding(horizontal = 4.dp))
                // Both the click and the enabled check use the same trimmed string, so "  Run  "
                // is saved as "Run". With the default canSave, an all-space field is enabled and
                // sends "" to onSave.
                TextButton(
                    onClick = { onSave(text.trim()) },
                    enabled = canSave(text.trim()),
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    // The label colour follows the same canSave result as enabled, so a disabled
                    // button also looks disabled.
                    Text(
                        action,
                        color = if (canSave(text.trim())) Pose.primary else Pose.textDisabled,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
        }
    }
}

/**
 * onSave is passed straight through, so the caller receives "" when the field is left empty. The
 * hint names the clip's default title, or "Run #N" when that default is blank. The default Save
 * label and the always-true canSave are used.
 */
@Composable
fun RenameRunDialog(
    clip: Clip,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A title equal to the default one starts the field empty.
    NameDialog(
        title = t("Rename run", "重命名录像"),
        initial = clip.title.takeIf { it != clip.defaultTitle } ?: "",
        hint = t(
            "Leave it empty for {a}.",
            "留空则恢复为 {a}。",
            "a" to clip.defaultTitle.ifBlank { "Run #N" },
        ),
        onSave = onSave,
        onDismiss = onDismiss,
    )
}
