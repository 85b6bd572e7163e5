/*
 * Runs a per-channel flow that builds a schedule from a template and sends it. It loads custom
 * templates from a repository, lets the user pick, edit, duplicate, rename or delete them, choose
 * a start time, and send a snapshot. Selection, start time and the editor target survive
 * recreation through rememberSaveable, with flat string-list savers for the drafts map and the
 * editor target. The stage value switches between the create sheet and the picker, the editor
 * screen replaces both while an editor target is set, and the time, rename and delete dialogs show
 * on top. Save, duplicate and rename results go through one handler that updates the local list or
 * shows a toast, while delete updates the list itself.
 */
package video.pose.app.ui.talk.schedule

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.time.ZoneId
import kotlinx.coroutines.launch
import video.pose.app.chat.BuiltinNames
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.ScheduleTemplate
import video.pose.app.chat.ScheduleTemplateRepository
import video.pose.app.chat.ScheduleTemplates
import video.pose.app.ui.t
import video.pose.app.ui.talk.TalkActions

/**
 * The remember call is keyed on the names value, so the template is rebuilt only when t returns a
 * value unequal to the previous one.
 */
@Composable
fun rememberBuiltinTemplate(): ScheduleTemplate {
    val names = BuiltinNames(
        t("Progression Session", "进阶训练"),
        t("Instruction / Kickoff", "讲解 / 开场"),
        t("Independent Practice", "自主练习"),
        t("Feedback #1", "反馈 #1"),
        t("Feedback #2", "反馈 #2"),
        t("Ending / Review", "收尾 / 回顾"),
    )
    return remember(names) { ScheduleTemplates.builtin(names) }
}

/**
 * State-saver for the drafts map, stored as flat (channel, templateId, startMs) triples.
 */
val ScheduleDraftsStateSaver = Saver<
    MutableState<Map<String, ScheduleCreateDraft>>,
    ArrayList<String>>(
    save = { state -> saveDrafts(state) },
    restore = ::restoreDrafts,
)

/**
 * Writes three entries per channel in map order; for example {"c1" -> (tplA, 1700)} becomes ["c1",
 * "tplA", "1700"].
 */
internal fun saveDrafts(state: MutableState<Map<String, ScheduleCreateDraft>>): ArrayList<String> {
    val out = ArrayList<String>(state.value.size * 3)
    for ((cid, draft) in state.value) {
        out.add(cid)
        out.add(draft.templateId)
        out.add(draft.startMs.toString())
    }
    return out
}

/**
 * The loop stops once fewer than three entries remain, so a trailing partial triple is dropped.
 * For size 7 it reads at i=0 and i=3, then stops because 8 < 7 is false. A triple whose start is
 * not a Long is skipped, but the index still advances by three.
 */
internal fun restoreDrafts(saved: ArrayList<String>): MutableState<Map<String, ScheduleCreateDraft>> {
    val map = LinkedHashMap<String, ScheduleCreateDraft>()
    var i = 0
    while (i + 2 < saved.size) {
        val startMs = saved[i + 2].toLongOrNull()
        if (startMs != null) map[saved[i]] = ScheduleCreateDraft(saved[i + 1], startMs)
        i += 3
    }
    return mutableStateOf(map)
}

/**
 * State-saver for [EditorTargetSaved].
 */
internal val EditorTargetSavedSaver = Saver<EditorTargetSaved?, ArrayList<String>>(
    save = { target -> saveEditorTarget(target) },
    restore = ::restoreEditorTarget,
)

/**
 * Layout: baseId (empty when null), name, count, then (name, minutes, type) per activity.
 * A null target saves as an empty list.
 */
internal fun saveEditorTarget(target: EditorTargetSaved?): ArrayList<String> {
    if (target == null) return ArrayList()
    val out = ArrayList<String>(target.activities.size * 3 + 3)
    out.add(target.baseId.orEmpty())
    out.add(target.name)
    out.add(target.activities.size.toString())
    for (a in target.activities) {
        out.add(a.name)
        out.add(a.minutes.toString())
        out.add(a.type.name)
    }
    return out
}

/**
 * Rejects a list shorter than the header, a non-numeric count, or a length mismatch; count 2 needs
 * exactly 9 entries.
 */
internal fun restoreEditorTarget(saved: ArrayList<String>): EditorTargetSaved? {
    if (saved.size < 3) return null
    val count = saved[2].toIntOrNull() ?: return null
    if (saved.size != count * 3 + 3) return null
    val activities = ArrayList<ChatSchedule.Activity>(count)
    var i = 3
    repeat(count) {
        val minutes = saved[i + 1].toIntOrNull()
        // valueOf throws for an unknown name, and runCatching turns that into null. The return
        // inside the inline repeat then exits the whole function, so no partial target is
        // restored.
        val type = runCatching { ChatSchedule.Type.valueOf(saved[i + 2]) }.getOrNull()
        if (minutes == null || type == null) return null
        activities.add(ChatSchedule.Activity(saved[i], minutes, type))
        i += 3
    }
    return EditorTargetSaved(
        baseId = saved[0].takeIf(String::isNotEmpty),
        name = saved[1],
        activities = activities,
    )
}

/**
 * Schedule-create flow for a channel: template picking, template editing, start time
 * and sending. The current draft is reported through [onDraft] so the host can pass it
 * back as [initialDraft] later.
 */
@Composable
fun ScheduleCreateFlow(
    actions: TalkActions,
    channelKey: String,
    initialDraft: ScheduleCreateDraft?,
    onDraft: (ScheduleCreateDraft?) -> Unit,
    onConsumed: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The repository may be null; the loader and the save, rename and delete paths all handle that
    // case.
    val repository = remember(actions) { actions.scheduleTemplates() }
    val translatedBuiltin = rememberBuiltinTemplate()

    var custom by remember { mutableStateOf(emptyList<ScheduleTemplate>()) }
    // Restarts whenever the repository changes. The custom list is replaced first by the cached
    // list and then by the refreshed one.
    LaunchedEffect(repository) { loadTemplates(repository) { custom = it } }

    // Keyed on channelKey, so switching channel starts again from that channel's draft, then the
    // last-used template, then the builtin id.
    var selectedTemplateId by rememberSaveable(channelKey) {
        mutableStateOf(initialDraft?.templateId ?: actions.scheduleLastTemplate() ?: "builtin:progression")
    }
    val allTemplates = listOf(translatedBuiltin) + custom
    // An id that is not in the list yet, for example before custom templates load, shows the
    // builtin without changing selectedTemplateId, so the real template appears once it loads.
    val selectedTemplate = allTemplates.firstOrNull { it.id == selectedTemplateId } ?: translatedBuiltin

    var startMs by rememberSaveable(channelKey) {
        mutableLongStateOf(initialDraft?.startMs ?: ScheduleFormat.defaultStart(System.currentTimeMillis()))
    }
    // Report the current draft whenever it changes.
    LaunchedEffect(selectedTemplateId, startMs, channelKey) {
        // Also runs on first composition, so the host receives a draft at once even if it equals
        // initialDraft.
        onDraft(ScheduleCreateDraft(selectedTemplateId, startMs))
    }

    // Unlike the state around it, the stage and time-picker flags are not keyed on channelKey.
    var stage by rememberSaveable { mutableStateOf(Stage.CREATE) }
    var timePickerOpen by rememberSaveable { mutableStateOf(false) }
    // Only the target the editor was opened with is saved, not edits made inside the editor.
    var editorTarget by rememberSaveable(channelKey, stateSaver = EditorTargetSavedSaver)
    { mutableStateOf<EditorTargetSaved?>(null) }
    var renameTarget by rememberSaveable(channelKey) { mutableStateOf<String?>(null) }
    var deleteTarget by rememberSaveable(channelKey) { mutableStateOf<String?>(null) }
    // Resolved against the current list; if the template disappears, the dialog is not shown, but
    // the id stays set.
    val renaming = renameTarget?.let { id -> allTemplates.firstOrNull { it.id == id } }
    val deleting = deleteTarget?.let { id -> allTemplates.firstOrNull { it.id == id } }
    // Plain remember, so the flag resets to false after recreation.
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val duplicateName = remember {
        { template: ScheduleTemplate ->
            t("{name} (copy)", "{name}（副本）", "name" to template.name)
        }
    }
    val couldntSave = t("Couldn't save, try again", "保存未完成，请重试")

    // Guards against sending the schedule twice.
    val sent = rememberSaveable { mutableStateOf(false) }

    /**
     * On Ok: replace the template in the list, optionally select it, and close the
     * editor. Otherwise toast and stay put. Always clears the saving flag.
     */
    val handleSaved: (ScheduleTemplateRepository.Saved, Boolean) -> Unit = { saved, selectCreated ->
        saving.value = false
        if (saved is ScheduleTemplateRepository.Saved.Ok) {
            // Drops any entry with the same id and then appends, so an edited template moves to
            // the end of the list.
            custom = custom.filter { it.id != saved.template.id } + saved.template
            if (selectCreated) selectedTemplateId = saved.template.id
            // Clearing the target closes the editor and brings back the sheet for the current
            // stage.
            editorTarget = null
        } else Toast.makeText(context, couldntSave, Toast.LENGTH_SHORT).show()
    }

    // If the editor is open, suppress the create overlay.
    if (editorTarget == null) when (stage) {
        Stage.CREATE -> CreateScheduleSheet(
            template = selectedTemplate,
            selectedMs = startMs,
            minMs = System.currentTimeMillis(),
            isSending = sent.value,
            onPickTemplate = { stage = Stage.PICKER },
            onOpenTimePicker = { timePickerOpen = true },
            onSend = {
                if (!sent.value) {
                    // Set before the calls so a repeated tap is ignored. The order is: notify the
                    // host, send, record the last template, then dismiss.
                    sent.value = true
                    onConsumed()
                    sendSchedule(actions, selectedTemplate, startMs)
                    onDismiss()
                }
            },
            onDismiss = onDismiss,
        )
        Stage.PICKER -> TemplatePickerSheet(
            templates = allTemplates,
            selectedId = selectedTemplate.id,
            onPick = { t -> selectedTemplateId = t.id; stage = Stage.CREATE },
            onAction = { t, action ->
                when (action) {
                    // A builtin template gets a null base, so saving from the editor creates a new
                    // custom template.
                    TemplateAction.EDIT -> editorTarget = EditorTargetSaved(
                        baseId = t.id.takeUnless { t.builtin },
                        name = t.name,
                        activities = t.activities,
                    )
                    TemplateAction.DUPLICATE -> {
                        // A custom template is copied straight through the repository with no
                        // base. A builtin, or any template when there is no repository, opens the
                        // editor prefilled with the copy name instead.
                        if (!t.builtin && repository != null) scope.launch {
                            // Passes false, so the copy does not become the selected template.
                            handleSaved(saveTemplate(repository, null, duplicateName(t), t.activities), false)
                        } else editorTarget = EditorTargetSaved(
                            baseId = null,
                            name = duplicateName(t),
                            activities = t.activities,
                        )
                    }
                    TemplateAction.RENAME -> renameTarget = t.id
                    TemplateAction.DELETE -> deleteTarget = t.id
                }
            },
            onAdd = {
                editorTarget = EditorTargetSaved(
                    baseId = null,
                    name = t("New template", "新模板"),
                    activities = listOf(
                        nextActivity(
                            null,
                            t("Feedback", "反馈"),
                            t("Practice", "练习"),
                        ),
                    ),
                )
            },
            onBack = { stage = Stage.CREATE },
        )
    }

    // Keying on the saved form recreates the editor's internal state whenever a target differing
    // in any field is set.
    editorTarget?.let { target ->
        key(saveEditorTarget(target)) {
            ScheduleEditorScreen(
                initialName = target.name,
                initialActivities = target.activities,
                isSaving = saving.value,
                onSave = { name, activities ->
                    saving.value = true
                    scope.launch {
                        // The base is looked up at save time; if it is gone, base is null and the
                        // save creates a new template.
                        val base = target.baseId?.let { id -> allTemplates.firstOrNull { it.id == id } }
                        handleSaved(saveTemplate(repository, base, name, activities), true)
                    }
                },
                onCancel = { editorTarget = null },
            )
        }
    }

    // minMs is the current time at each composition, so the lower bound moves forward while the
    // dialog is open.
    if (timePickerOpen) StartTimeDialog(
        selectedMs = startMs,
        minMs = System.currentTimeMillis(),
        onConfirm = { ms -> startMs = ms; timePickerOpen = false },
        onDismiss = { timePickerOpen = false },
    )

    // The dialog closes before the save starts. A blank name yields null, so nothing is saved and
    // no toast appears.
    renaming?.let { template ->
        val onRename = { name: String ->
            renameTarget = null
            scope.launch { renameTemplate(repository, template, name)?.let { handleSaved(it, false) } }
            Unit
        }
        RenameTemplateDialog(template.name, onRename, { renameTarget = null })
    }

    deleting?.let { template ->
        DeleteTemplateDialog(
            template.name,
            {
                deleteTarget = null
                scope.launch {
                    // A null repository or a non-Ok result shows a toast. On success the template
                    // is removed, and the selection falls back to the builtin id if it pointed at
                    // the deleted template.
                    if (repository?.delete(template) is ScheduleTemplateRepository.Saved.Ok) {
                        custom = custom.filterNot { it.id == template.id }
                        if (selectedTemplateId == template.id) selectedTemplateId = "builtin:progression"
                    } else Toast.makeText(context, couldntSave, Toast.LENGTH_SHORT).show()
                }
                Unit
            },
            { deleteTarget = null },
        )
    }
}

/**
 * Shows the cached templates first, then the refreshed list. Failures are ignored.
 */
private suspend fun loadTemplates(
    repo: ScheduleTemplateRepository?,
    set: (List<ScheduleTemplate>) -> Unit,
) {
    // With no repository the custom list stays empty.
    if (repo == null) return
    // Each step has its own runCatching, so a failing cache read still lets the refresh run. A
    // null refresh result keeps the cached list.
    runCatching { set(repo.cached()) }
    runCatching { repo.refresh()?.let { set(it) } }
}

/**
 * Saves over [base] when it is a custom template, otherwise creates a new one.
 */
internal suspend fun saveTemplate(
    repo: ScheduleTemplateRepository?,
    base: ScheduleTemplate?,
    name: String,
    activities: List<ChatSchedule.Activity>,
): ScheduleTemplateRepository.Saved {
    // A missing repository and a null save result both map to Unavailable, which handleSaved
    // treats as failure.
    if (repo == null) return ScheduleTemplateRepository.Saved.Unavailable
    // A builtin base is passed as null, so builtin templates are never saved over.
    return repo.save(base?.takeIf { !it.builtin }, name, activities)
        ?: ScheduleTemplateRepository.Saved.Unavailable
}

/**
 * Returns null for a blank name.
 */
internal suspend fun renameTemplate(
    repo: ScheduleTemplateRepository?,
    template: ScheduleTemplate,
    name: String,
): ScheduleTemplateRepository.Saved? =
    if (name.isBlank()) null else saveTemplate(repo, template, name, template.activities)

private fun sendSchedule(actions: TalkActions, template: ScheduleTemplate, startMs: Long) {
    // Snapshots the template with the device's current zone id. The last template is stored as
    // null for a builtin and as the id for a custom template.
    actions.sendSchedule(ScheduleTemplates.snapshot(template, startMs, ZoneId.systemDefault().id))
    actions.setScheduleLastTemplate(if (template.builtin) null else template.id)
}
