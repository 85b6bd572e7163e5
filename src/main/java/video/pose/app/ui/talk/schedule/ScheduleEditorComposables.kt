/*
 * Builds a bottom-sheet editor for a schedule template. It shows a name field and rows of block
 * name, minutes and type, all held in Compose state as draft rows. On each recomposition the rows
 * are turned into activities, and a row that yields null makes the template invalid. Such a row is
 * also left out of the summary and the save. The current name and activities are compared with the
 * initial inputs to decide whether leaving needs confirmation. Both the sheet's dismiss request
 * and a swipe down pass through that check into a discard dialog.
 */
package video.pose.app.ui.talk.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.ScheduleTemplates
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.frameAdmission

import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Confirm-button label for the discard dialog, drawn in the error color.
 */
@Composable private fun RowScope.discardButtonLabel() {
    Text(t("Discard", "放弃"), color = MaterialTheme.colorScheme.error)
}

@Composable private fun RowScope.keepEditingButtonLabel() {
    Text(t("Keep editing", "继续编辑"), color = Pose.textSecondary)
}

@Composable private fun discardChangesTitle() {
    Text(t("Discard changes?", "放弃修改？"), style = MaterialTheme.typography.titleMedium)
}

/** Swipe-to-dismiss background filled with the error color. */
@Composable private fun RowScope.swipeToDismissBackground() {
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.error))
}

/**
 * The template editor: its name and one row per block (name, minutes, kind). Save is offered
 * while the template is valid; leaving with changes asks first.
 */
@Composable
fun ScheduleEditorScreen(
    initialName: String,
    initialActivities: List<ChatSchedule.Activity>,
    isSaving: Boolean,
    onSave: (String, List<ChatSchedule.Activity>) -> Unit,
    onCancel: () -> Unit,
) {
    // `remember` has no keys, so later changes to `initialName` or `initialActivities` do not
    // reset the draft.
    var name by remember { mutableStateOf(initialName) }
    // The initial rows take keys 0 to size-1, so the counter starts at size. With 3 initial rows,
    // the first added row gets key 3 and the next gets 4. Removing a row never frees its key for
    // reuse.
    var nextKey by remember { mutableStateOf(initialActivities.size.toLong()) }
    val rows = remember {
        mutableStateListOf<DraftRow>().apply {
            // Minutes are held as text so the field can be edited freely.
            initialActivities.forEachIndexed { i, a -> add(DraftRow(i.toLong(), a.name, a.minutes.toString(), a.type)) }
        }
    }
    var confirmDiscard by remember { mutableStateOf(false) }
    // Recomputed on every recomposition; an entry is null wherever `toActivity` cannot build an
    // activity from the row.
    val activities = rows.map { it.toActivity() }
    // Valid only if every row converts and `problem` reports nothing (null) for the name and the
    // converted list.
    val valid = activities.all { it != null } && ScheduleTemplates.problem(name, activities.filterNotNull()) == null
    // A row that fails to convert puts a null into the list, which can never equal an initial
    // activity, so the draft then counts as dirty.
    val dirty = name != initialName || activities != initialActivities
    val leave = { if (dirty) confirmDiscard = true else onCancel() }
    // The sheet state keeps its first `confirmValueChange` lambda, so reading through this wrapper
    // gives it the latest dirty value.
    val currentDirty by rememberUpdatedState(dirty)
    // Returning false vetoes hiding the sheet, so a swipe down with unsaved edits keeps it open
    // and shows the dialog instead.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { v ->
        if (v == SheetValue.Hidden && currentDirty) { confirmDiscard = true; false } else true
    })
    // `leave` is the sheet's dismiss request.
    ModalBottomSheet(leave, Modifier.frameAdmission(), sheetState, containerColor = Pose.background) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Pose.gutter).navigationBarsPadding()) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(t("Template name", "模板名称")) })
            Spacer(Modifier.height(8.dp))
            rows.forEach { row ->
                Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(row.name, { row.name = it }, Modifier.weight(1f), singleLine = true)
                    Spacer(Modifier.width(8.dp))
                    OutlinedTextField(
                        row.minutes, { row.minutes = it }, Modifier.width(72.dp), singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // COACH switches to PRACTICE; any other type switches to COACH.
                    TextButton({ row.type = if (row.type == ChatSchedule.Type.COACH) ChatSchedule.Type.PRACTICE else ChatSchedule.Type.COACH }) {
                        Text(ScheduleFormat.typeLabel(row.type), color = Pose.primary)
                    }
                    IconButton({ rows.remove(row) }) { Icon(Icons.Rounded.Close, t("Remove", "移除"), tint = Pose.textSecondary) }
                }
            }
            TextButton({
                // `nextActivity` receives the last row's activity, or null if there are no rows or
                // the last row does not convert. The result gets the next unused key, and the key
                // counter then moves up by one.
                rows.add(nextActivity(rows.lastOrNull()?.toActivity(), t("Feedback", "反馈"), t("Practice", "练习")).let { DraftRow(nextKey++, it.name, it.minutes.toString(), it.type) })
            }) {
                Icon(Icons.Rounded.Add, null, tint = Pose.primary)
                Text(t("Add block", "添加时段"), color = Pose.primary)
            }
            // The summary counts only the rows that convert.
            Text(ScheduleFormat.meta(activities.filterNotNull()), style = MaterialTheme.typography.bodyMedium, color = Pose.textTertiary)
            Spacer(Modifier.height(16.dp))
            // Disabled while a save is running, so repeated taps do not call `onSave` again.
            PrimaryButton(t("Save", "保存"), { onSave(name, activities.filterNotNull()) }, Modifier.fillMaxWidth(), enabled = valid && !isSaving)
            Spacer(Modifier.height(16.dp))
        }
    }
    // Dismissing the dialog returns to editing. Only the Discard button clears the dialog and
    // calls `onCancel`.
    if (confirmDiscard) AlertDialog(
        onDismissRequest = { confirmDiscard = false },
        modifier = Modifier.frameAdmission(),
        title = { discardChangesTitle() },
        confirmButton = { TextButton({ confirmDiscard = false; onCancel() }) { discardButtonLabel() } },
        dismissButton = { TextButton({ confirmDiscard = false }) { keepEditingButtonLabel() } },
    )
}
