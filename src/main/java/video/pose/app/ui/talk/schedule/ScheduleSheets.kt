/*
 * Draws the sheets and dialogs for making a schedule from a template, managing templates, choosing
 * a start, and showing or cancelling a schedule. Chosen values come in as parameters and each
 * choice leaves through a callback, so the caller decides what is shown and when it closes. Start
 * times are epoch milliseconds checked against a floor, minMs, which ScheduleFormat also uses as
 * its reference. Only the row menus, the start dialog's day and time, and the rename field hold
 * local state, and each sheet and dialog carries Modifier.frameAdmission().
 */
package video.pose.app.ui.talk.schedule

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.ScheduleMath
import video.pose.app.chat.ScheduleTemplate
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.frameAdmission
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** The block that follows [previous]: the other kind, coach time first. */
fun nextActivity(previous: ChatSchedule.Activity?, coachName: String, practiceName: String): ChatSchedule.Activity =
    if (previous?.type == ChatSchedule.Type.COACH) ChatSchedule.Activity(practiceName, 10, ChatSchedule.Type.PRACTICE)
    else ChatSchedule.Activity(coachName, 10, ChatSchedule.Type.COACH)

/** A plain menu entry in [color]. */
@Composable
fun MenuItem(text: String, color: Color, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(text, color = color) }, onClick = onClick)
}

/** One block of a pinned schedule's list. */
@Composable
fun ActivityItem(activity: ChatSchedule.Activity, stamp: String, mark: TimelineMark) {
    // struck is fixed to false, so a pinned schedule's block is never drawn crossed out here,
    // whatever its time.
    ScheduleTimelineRow(activity = activity, time = stamp, mark = mark, struck = false)
}

/**
 * Header shared by the sheets: at least 56dp tall, with a back arrow only when onBack is passed,
 * which only the template list does.
 */
@Composable
private fun SheetTitle(text: String, onBack: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, t("Back", "返回"), tint = Pose.textSecondary) }
        Text(text, style = MaterialTheme.typography.headlineSmall, color = Pose.textPrimary)
    }
}

/** The create sheet: the chosen [template], the start time and Send. */
@Composable
fun CreateScheduleSheet(
    template: ScheduleTemplate,
    selectedMs: Long,
    minMs: Long,
    isSending: Boolean,
    onPickTemplate: () -> Unit,
    onOpenTimePicker: () -> Unit,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at half height; a swipe
    // down or a tap outside calls onDismiss.
    ModalBottomSheet(onDismiss, Modifier.frameAdmission(), rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Pose.background) {
        Column(Modifier.fillMaxWidth().padding(horizontal = Pose.gutter).navigationBarsPadding()) {
            SheetTitle(t("New schedule", "新建日程"))
            // The row only reports the tap through onPickTemplate; the template shown changes only
            // when the caller passes a new one.
            ScheduleValueRow(t("Template", "模板"), template.name, ScheduleFormat.templateMeta(template), onPickTemplate)
            // The end is the last boundary ScheduleMath computes from the start and the template's
            // blocks, recomputed on every recomposition so the range follows selectedMs.
            val endMs = ScheduleMath.boundaries(selectedMs, template.activities).last()
            ScheduleValueRow(t("Start", "开始"), ScheduleFormat.dayTime(selectedMs, minMs), ScheduleFormat.range(selectedMs, endMs, minMs), onOpenTimePicker)
            Spacer(Modifier.height(16.dp))
            // Send is enabled only while no send is running and the start is not before minMs:
            // with minMs at 10:00, a 9:59 start disables it and a 10:00 start enables it.
            PrimaryButton(t("Send", "发送"), onSend, Modifier.fillMaxWidth(), enabled = !isSending && selectedMs >= minMs)
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** The template list: pick one, or edit, duplicate, rename or delete it from its menu; add a new one. */
@Composable
fun TemplatePickerSheet(
    templates: List<ScheduleTemplate>,
    selectedId: String,
    onPick: (ScheduleTemplate) -> Unit,
    onAction: (ScheduleTemplate, TemplateAction) -> Unit,
    onAdd: () -> Unit,
    onBack: () -> Unit,
) {
    // Back doubles as the dismiss request, so swiping the list away acts like pressing Back.
    ModalBottomSheet(onBack, Modifier.frameAdmission(), rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Pose.background) {
        // Scroll comes before padding, so the gutter and the navigation-bar inset scroll with a
        // long list instead of staying fixed.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Pose.gutter).navigationBarsPadding()) {
            SheetTitle(t("Templates", "模板"), onBack)
            // Each row's menu flag is remembered by its position in this loop, with no key, so the
            // open state belongs to the slot and not to a template id.
            templates.forEach { template ->
                var menu by remember { mutableStateOf(false) }
                // The whole row, start padding included, picks the template; the menu button takes
                // its own taps, so opening the menu does not pick.
                Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable { onPick(template) }.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The weight gives the text all the width left after the check and menu
                    // button, so a long name ellipsizes on one line.
                    Column(Modifier.weight(1f)) {
                        Text(template.name, style = MaterialTheme.typography.bodyLarge, color = Pose.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(ScheduleFormat.templateMeta(template), style = MaterialTheme.typography.bodyMedium, color = Pose.textTertiary)
                    }
                    if (template.id == selectedId) Icon(Icons.Rounded.Check, t("Selected", "已选"), tint = Pose.primary)
                    Box {
                        IconButton({ menu = true }) { Icon(Icons.Rounded.MoreVert, t("Menu", "菜单"), tint = Pose.textSecondary) }
                        DropdownMenu(menu, { menu = false }) {
                            // Built-in templates offer only Edit and Duplicate; others get all
                            // four actions in TemplateAction's declaration order, with Delete in
                            // the error colour.
                            val actions = if (template.builtin) listOf(TemplateAction.EDIT, TemplateAction.DUPLICATE) else TemplateAction.entries
                            actions.forEach { action ->
                                MenuItem(templateActionLabel(action), if (action == TemplateAction.DELETE) MaterialTheme.colorScheme.error else Pose.textPrimary) {
                                    // The menu is shut before onAction runs, so it does not stay
                                    // open over whatever the caller shows next.
                                    menu = false
                                    onAction(template, action)
                                }
                            }
                        }
                    }
                }
            }
            TextButton(onAdd, Modifier.heightIn(min = 48.dp)) {
                Icon(Icons.Rounded.Add, null, tint = Pose.primary)
                Text(t("New template", "新模板"), color = Pose.primary)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * The when has no else, so a new TemplateAction entry will not compile until it gets a label here.
 */
private fun templateActionLabel(action: TemplateAction): String = when (action) {
    TemplateAction.EDIT -> t("Edit", "编辑")
    TemplateAction.DUPLICATE -> t("Duplicate", "复制")
    TemplateAction.RENAME -> t("Rename", "重命名")
    TemplateAction.DELETE -> t("Delete", "删除")
}

/** Picks a start: a day (stepped back and forth) and a time; confirms only at or after [minMs]. */
@Composable
fun StartTimeDialog(selectedMs: Long, minMs: Long, onConfirm: (Long) -> Unit, onDismiss: () -> Unit) {
    // The day and time are read and rebuilt in the device's zone, which is fetched again on each
    // recomposition.
    val zone = ZoneId.systemDefault()
    val start = Instant.ofEpochMilli(selectedMs).atZone(zone)
    // The day is kept as an epoch-day number so rememberSaveable can restore it; it is seeded from
    // selectedMs only on first composition, so a later selectedMs does not move it.
    var day by rememberSaveable { mutableStateOf(start.toLocalDate().toEpochDay()) }
    val time = rememberTimePickerState(start.hour, start.minute)
    // The pick is rebuilt from the day and the clock on every change: stepping › from day N at
    // 23:30 gives day N+1 at 23:30. A time inside a daylight-saving gap is moved later by the
    // gap's length.
    val pickedMs = LocalDate.ofEpochDay(day).atTime(time.hour, time.minute).atZone(zone).toInstant().toEpochMilli()
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.frameAdmission(),
        title = { Text(t("Start time", "开始时间")) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    // The day arrows have no bounds; stepping before minMs only disables OK.
                    TextButton({ day -= 1 }) { Text("‹", color = Pose.primary) }
                    Text(ScheduleFormat.day(pickedMs, minMs, zone), color = Pose.textPrimary)
                    TextButton({ day += 1 }) { Text("›", color = Pose.primary) }
                }
                TimeInput(time)
            }
        },
        confirmButton = { TextButton({ onConfirm(pickedMs) }, enabled = pickedMs >= minMs) { Text(t("OK", "确定"), color = Pose.primary) } },
        dismissButton = { TextButton(onDismiss) { Text(t("Cancel", "取消"), color = Pose.primary) } },
    )
}

/** Asks for a template's new name. */
@Composable
fun RenameTemplateDialog(name: String, onRename: (String) -> Unit, onDismiss: () -> Unit) {
    // The field is seeded from name once, so edits survive recomposition and rotation even if name
    // changes.
    var text by rememberSaveable { mutableStateOf(name) }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.frameAdmission(),
        title = { Text(t("Rename template", "重命名模板")) },
        text = { OutlinedTextField(text, { text = it }, singleLine = true) },
        confirmButton = { TextButton({ onRename(text) }) { Text(t("Save", "保存"), color = Pose.primary) } },
        dismissButton = { TextButton(onDismiss) { Text(t("Cancel", "取消"), color = Pose.primary) } },
    )
}

/** Confirms deleting the template [name]. */
@Composable
fun DeleteTemplateDialog(name: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.frameAdmission(),
        title = { Text(t("Delete “{name}”?", "删除“{name}”？", "name" to name)) },
        confirmButton = { TextButton(onConfirm) { Text(t("Delete", "删除"), color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onDismiss) { Text(t("Cancel", "取消"), color = Pose.primary) } },
    )
}

/** A schedule's details: title, time range, the timeline and [extra] below it. */
@Composable
fun ScheduleDetailsSheet(
    sch: ScheduleMath.Effective,
    channelName: String?,
    now: Long,
    onDismiss: () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    ModalBottomSheet(onDismiss, Modifier.frameAdmission(), rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Pose.background) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Pose.gutter).navigationBarsPadding()) {
            SheetTitle(sch.title)
            // The range runs from the schedule's start to ScheduleMath.endMs, formatted against
            // now.
            Text(ScheduleFormat.range(sch.startMs, ScheduleMath.endMs(sch), now), style = MaterialTheme.typography.bodyMedium, color = Pose.textSecondary)
            ScheduleFormat.creatorLine(sch, channelName)?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Pose.textTertiary) }
            Spacer(Modifier.height(12.dp))
            ScheduleTimeline(sch, now)
            // The caller's extra content sits inside the scrolling column under the timeline, so
            // it scrolls with it.
            extra()
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Confirms cancelling a schedule of [channelName]. */
@Composable
fun CancelScheduleDialog(channelName: String?, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.frameAdmission(),
        title = { Text(t("Cancel schedule?", "取消日程？")) },
        text = channelName?.let { { Text(t("Everyone in {name} will see it cancelled.", "{name} 的所有人都会看到日程已取消。", "name" to it), color = Pose.textSecondary) } },
        confirmButton = { TextButton(onConfirm) { Text(t("Cancel schedule", "取消日程"), color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onDismiss) { Text(t("Keep", "保留"), color = Pose.primary) } },
    )
}
