/*
 * Compose UI for the clip review screen: a toolbar for setting A/B loop endpoints and a dialog for
 * editing a mark's text. ClipTrainingTools builds a list of button composables and lays them out
 * in rows, using Endpoint for the A and B buttons. EditMarkDialog keeps the draft text in
 * remembered state, caps it at 2000 characters, and shows a counter from markTextCounter as the
 * text nears that cap. The caller owns all loop and mark state, and these composables only report
 * taps and saves through callbacks.
 */
package video.pose.app.ui.album

import java.text.NumberFormat
import video.pose.app.ui.AppLanguage
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

@Composable
fun ClipTrainingTools(
    tool: ReviewTool,
    compact: Boolean,
    frame: ReviewFrame?,
    a: ReviewFrame?,
    b: ReviewFrame?,
    looping: Boolean,
    canLoop: Boolean,
    onDismiss: () -> Unit,
    onA: () -> Unit,
    onB: () -> Unit,
    onLoop: () -> Unit,
    onClear: () -> Unit,
    timeLabel: (ReviewFrame) -> String
) {
    // Only the LOOP tool draws anything here; every other tool returns before any button is built.
    if (tool == ReviewTool.NONE || tool == ReviewTool.TRIM || tool == ReviewTool.MARK) return
    // Buttons are collected as composable lambdas so they can be split into rows first and only
    // invoked later, inside each Row.
    val buttons = mutableListOf<@Composable () -> Unit>()
    val close = @Composable { ReviewIcon(Icons.Rounded.Close, t("Close", "关闭"), onClick = onDismiss) }
    val clear = @Composable {
        // Clear is enabled as soon as at least one endpoint is set.
        ReviewIcon(
            Icons.Rounded.RestartAlt,
            t("Clear", "清除"),
            enabled = a != null || b != null,
            onClick = onClear
        )
    }
    when (tool) {
        ReviewTool.LOOP -> {
            // The order is A, B, Loop, Clear, Close. A and B need a current frame to be tappable,
            // and each shows its endpoint's time from timeLabel, or a dash when that endpoint is
            // unset. The Loop label and highlight follow looping, and canLoop decides whether it
            // can be tapped.
            buttons += {
                Endpoint(
                    "A",
                    a?.let(timeLabel),
                    frame != null,
                    onA
                )
            }; buttons += {
            Endpoint(
                "B",
                b?.let(timeLabel),
                frame != null,
                onB
            )
        }; buttons += {
            ReviewIcon(
                Icons.Rounded.Repeat,
                if (looping) t("Loop on", "循环 开") else t("Loop off", "循环 关"),
                enabled = canLoop,
                active = looping,
                onClick = onLoop
            )
        }; buttons += clear; buttons += close
        }

        // This branch exists only to make the when exhaustive; the early return above means it
        // never runs.
        ReviewTool.NONE, ReviewTool.TRIM, ReviewTool.MARK -> Unit
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        // The five LOOP buttons fill one row normally, but in compact mode they are chunked by
        // three into rows of 3 and 2.
        buttons.chunked(if (compact) 3 else 5).forEach { rowButtons ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                rowButtons.forEach { it() }
            }
        }
    }
}

@Composable
private fun Endpoint(name: String, time: String?, enabled: Boolean, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .widthIn(min = 48.dp)
            .heightIn(min = 48.dp)
            .semantics { contentDescription = name },
        enabled = enabled,
        contentPadding = PaddingValues(0.dp)
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A name longer than one character uses the smaller labelMedium style.
            Text(
                name,
                style = if (name.length > 1) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge
            )
            // Only one leading "00:" is removed, so "00:01:05" is shown as "01:05".
            Text(
                time?.removePrefix("00:") ?: "—",
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun ToolButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = enabled
    ) { Text(text) }
}

@Composable
fun EditMarkDialog(
    busy: Boolean,
    error: String?,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    onRemove: () -> Unit,
    interactive: Boolean = true
) {
    // The draft is remembered without a key, so a new initial value does not reset text while this
    // dialog stays in composition.
    var text by remember { mutableStateOf(initial) }
    if (!interactive) return
    // While a save is in progress, tapping outside the dialog does not dismiss it.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(t("Edit mark", "编辑标记")) },
        text = {
            Column {
                // take(2000) trims both typed and pasted input, so the text never exceeds the 2000
                // characters shown in the counter.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(2000) },
                    enabled = !busy,
                    label = { Text(t("Mark", "标记")) },
                    singleLine = false,
                    maxLines = 4,
                    minLines = 2
                )
                // Show the length counter once the text nears its limit
                if (text.length >= 1900) {
                    Text(
                        markTextCounter(text.length),
                        color = Pose.textSecondary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // The error comes from the caller, and this dialog never clears it by itself.
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            ToolButton(
                if (busy) t("Saving…", "保存中…") else t("Save", "保存"),
                !busy
            ) { onSave(text) }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // Remove and Cancel are disabled while busy, just like Save, so no second action
                // can start mid-save.
                ToolButton(t("Remove", "移除"), !busy, onRemove)
                ToolButton(t("Cancel", "取消"), !busy, onDismiss)
            }
        }
    )
}

/** The note field's character counter, formatted in the active locale. */
fun markTextCounter(length: Int): String {
    // Both numbers use the app's locale, so with English grouping a length of 1950 reads
    // "1,950/2,000".
    val format = NumberFormat.getIntegerInstance(AppLanguage.locale)
    return "${format.format(length)}/${format.format(2000)}"
}
