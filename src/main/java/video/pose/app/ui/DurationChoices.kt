/*
 * Shows a row of preset duration chips plus a Custom chip. Tapping a preset reports it through
 * onChoose, while tapping Custom opens a dialog with a numeric field. The dialog's text is parsed
 * by customDurationSeconds on every recomposition, and that one result both enables Save and marks
 * the field as an error, so onChoose gets only a preset or an in-range custom value. The editing
 * flag is the only state linking the chip row to the dialog.
 */
package video.pose.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Accepts only ASCII digits, so signs, spaces and empty text yield null before parsing.
 * toIntOrNull also yields null on overflow, as with "99999999999". With range 5..600, "45" gives
 * 45 and "3" gives null.
 */
fun customDurationSeconds(text: String, range: IntRange): Int? =
    text.takeIf { it.isNotEmpty() && it.all { char -> char in '0'..'9' } }
        ?.toIntOrNull()
        ?.takeIf { it in range }

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DurationChoices(
    title: String,
    options: List<Int>,
    selected: Int,
    range: IntRange,
    onChoose: (Int) -> Unit,
    secondsOnly: Boolean = false,
) {
    var editing by remember { mutableStateOf(false) }
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { seconds ->
            PoseChip(
                text = if (secondsOnly) secondsLabel(seconds) else durationChoiceLabel(seconds),
                selected = seconds == selected,
                onClick = { onChoose(seconds) },
            )
        }
        // Custom counts as selected whenever the current value matches no preset. For example,
        // options [30, 60] with selected 45 highlight Custom and label it with secondsLabel(45).
        val custom = options.none { it == selected }
        val customLabel = if (custom) {
            "${t("Custom", "自定义")} · ${secondsLabel(selected)}"
        } else {
            t("Custom", "自定义")
        }
        PoseChip(text = customLabel, selected = custom, onClick = { editing = true })
    }
    if (editing) {
        // This state lives only while the dialog is in composition, so each opening starts from
        // the current selection. All of its text is preselected, so typing replaces it at once.
        var input by remember {
            mutableStateOf(
                TextFieldValue(
                    text = selected.toString(),
                    selection = TextRange(0, selected.toString().length),
                )
            )
        }
        val focus = remember { FocusRequester() }
        // A null value means the text is invalid. It disables Save and puts the field in its error
        // state.
        val value = customDurationSeconds(input.text, range)
        // Does nothing while the input is invalid, so the Done key cannot close the dialog with a
        // bad value.
        fun save() {
            value?.let {
                onChoose(it)
                editing = false
            }
        }
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = {
                TextButton(
                    enabled = value != null,
                    onClick = ::save,
                    modifier = Modifier.heightIn(min = 44.dp),
                ) { Text(t("Save", "保存")) }
            },
            dismissButton = {
                TextButton(
                    onClick = { editing = false },
                    modifier = Modifier.heightIn(min = 44.dp),
                ) { Text(t("Cancel", "取消")) }
            },
            title = { Text(title) },
            text = {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    label = { Text(t("Seconds", "秒")) },
                    supportingText = {
                        Text(
                            t(
                                "{first}–{last} seconds",
                                "{first}–{last} 秒",
                                "first" to range.first,
                                "last" to range.last,
                            )
                        )
                    },
                    isError = value == null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { save() }),
                )
            },
        )
        // Keyed on Unit, so focus is requested once each time the dialog enters composition, after
        // focusRequester has been attached to the field.
        LaunchedEffect(Unit) { focus.requestFocus() }
    }
}
