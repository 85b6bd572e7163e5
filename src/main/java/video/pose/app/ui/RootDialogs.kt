/*
 * Draws the app-level dialogs. Each dialog shows only while its caller-owned state holds a value,
 * and closing it clears that state. The save, rename and delete dialogs share one title draft and
 * one notice line. Confirming one of them takes a snapshot of the principal and the row or
 * request, then launches a suspend helper on the given scope, passing the MutableState holders so
 * the helper can close or update the dialog when its work finishes. The other dialogs are pickers
 * or notices that clear their state and then call one of the passed-in callbacks.
 */
package video.pose.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.account.AccountState
import video.pose.app.account.PhoneReset
import video.pose.app.album.SavedComparison
import video.pose.app.album.archive.ArchiveMediaRef
import video.pose.app.chat.ChatGraph
import video.pose.app.target.TargetRecognitionReport
import video.pose.app.ui.album.CompareSource
import video.pose.app.ui.album.savedComparisonDescriptor
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.theme.Pose
import video.pose.core.media.IndexedPlaybackSelection

/**
 * The app-level dialogs drawn above the navigation content: saving, renaming and deleting saved
 * comparisons, the archive angle picker, the archive attachment viewer, the exit confirmation and
 * notice, the target-recognition test report, the watch device picker and the log-out flow.
 * Their state holders are owned by the caller and passed in.
 */
@Composable
internal fun RootDialogs(
    graph: AppGraph,
    scope: CoroutineScope,
    presentPlayer: PlayerWorkspaceState,
    callExpanded: Boolean,
    chatGraphState: State<ChatGraph?>,
    talkModelState: State<TalkModel>,
    savedSaveRequestState: MutableState<Triple<List<CompareSource>, List<Long>, Int>?>,
    savedSaveWorkspaceState: MutableState<PlayerWorkspaceState>,
    savedProjectNoticeState: MutableState<String?>,
    projectTitleDraftState: MutableState<String>,
    projectRenameState: MutableState<SavedComparison?>,
    projectDeleteState: MutableState<List<SavedComparison>?>,
    savedDialogPrincipalState: MutableState<Pair<String, Long>?>,
    savedComparisonTargetState: MutableState<SavedComparison?>,
    runShareNoticeState: MutableState<String?>,
    archiveAngleRefsState: MutableState<List<ArchiveMediaRef>?>,
    archiveAttachmentState: MutableState<Bitmap?>,
    exitStopAskState: MutableState<Boolean>,
    exitBusyState: State<Boolean>,
    exitMessageState: MutableState<String?>,
    targetTestReportState: MutableState<TargetRecognitionReport?>,
    watchOptionsState: MutableState<List<IndexedPlaybackSelection>?>,
    logInAsState: MutableState<String?>,
    logInAsRefusalState: MutableState<Pair<String, String>?>,
    deviceName: (String) -> String,
    logoutPhone: suspend () -> PhoneReset.Outcome,
    currentPrincipalFn: () -> Pair<String, Long>?,
    compareProjectLabelFn: (CompareSource) -> String,
    openArchiveRefFn: (ArchiveMediaRef) -> Unit,
    archiveAngleLabelFn: (ArchiveMediaRef, Int) -> String,
    startWatchFn: (IndexedPlaybackSelection) -> Unit,
    openLoginFn: (Screen) -> Unit,
    exitNowFn: suspend (Boolean) -> Unit,
) {
    // The `by` delegates make this composable recompose when any of these states change. Assigning
    // to a `var` writes straight back into the caller's MutableState, so the caller sees a dialog
    // closing at once.
    val chatGraph by chatGraphState
    val talkModel by talkModelState
    var savedSaveRequest by savedSaveRequestState
    var savedSaveWorkspace by savedSaveWorkspaceState
    var savedProjectNotice by savedProjectNoticeState
    var projectTitleDraft by projectTitleDraftState
    var projectRename by projectRenameState
    var projectDelete by projectDeleteState
    var savedDialogPrincipal by savedDialogPrincipalState
    var savedComparisonTarget by savedComparisonTargetState
    var runShareNotice by runShareNoticeState
    var archiveAngleRefs by archiveAngleRefsState
    var archiveAttachment by archiveAttachmentState
    var exitStopAsk by exitStopAskState
    val exitBusy by exitBusyState
    var exitMessage by exitMessageState
    var targetTestReport by targetTestReportState
    var watchOptions by watchOptionsState
    var logInAs by logInAsState
    var logInAsRefusal by logInAsRefusalState

    // Save (or save and send) the pending comparison under a title.
    val saveRequest = savedSaveRequest.takeIf {
        // Hidden while the request belongs to the present player and the call is not expanded.
        it != null && (savedSaveWorkspace !== presentPlayer || callExpanded)
    }
    // The request is kept but not shown while it belongs to the present player and the call is
    // collapsed. For example, if savedSaveWorkspace is the same object as presentPlayer and
    // callExpanded is false, saveRequest is null but savedSaveRequest is untouched, so the dialog
    // reappears when the call expands. The check is by reference (`!==`), not equality.
    if (saveRequest != null) {
        // Closing resets sendAfterSave so that a later plain save does not also send. The title
        // draft is left as it is.
        val closeSavedSaveDialog = {
            savedSaveRequest = null
            savedSaveWorkspace.comparisonGlue.sendAfterSave = false
            savedProjectNotice = null
        }
        // The confirm button is enabled only for a non-blank draft. Its click also needs
        // graph.savedComparisons() to be non-null; if it is null the click does nothing and the
        // dialog stays open.
        AlertDialog(
            onDismissRequest = closeSavedSaveDialog,
            confirmButton = {
                TextButton(
                    onClick = {
                        val title = projectTitleDraft.trim()
                        val comparisons = graph.savedComparisons()
                        if (title.isNotEmpty() && comparisons != null) {
                            // These values are read at click time and passed to the coroutine, so
                            // later changes to the shared state or the workspace do not change
                            // what this launch saves. The navigation generation is captured
                            // alongside them.
                            val workspace = savedSaveWorkspace
                            val originalRequest = saveRequest
                            val workspaceGeneration = workspace.navigationGeneration
                            // The principal the dialog was opened for.
                            val principal = savedDialogPrincipal
                            // Without a principal the click is ignored and the dialog stays open.
                            if (principal != null) {
                                val selectedSources = saveRequest.first
                                // The comparison this workspace was restored from, or null for a
                                // new one; its view may be carried into the new descriptor below.
                                val target = workspace.savedComparisonTarget
                                val thenSend = workspace.comparisonGlue.sendAfterSave
                                // The labels are mapped from selectedSources in the same order, so
                                // label i belongs to source i. The request's second and third
                                // parts are passed through unchanged.
                                val descriptor = savedComparisonDescriptor(
                                    selectedSources,
                                    selectedSources.map(compareProjectLabelFn),
                                    saveRequest.second,
                                    saveRequest.third,
                                ).let { base ->
                                    // Keep the restored comparison's view only while its focus still fits the selected sources.
                                    val restoredView = target?.descriptor?.view
                                    // `top` must be a valid index into the new sources. Example: a
                                    // restored view with top = 2 is kept when three sources are
                                    // selected (indices 0..2). With only two sources it falls back
                                    // to the base view.
                                    if (restoredView != null && restoredView.top < base.sources.size) {
                                        base.copy(view = restoredView)
                                    } else {
                                        base
                                    }
                                }
                                // launch returns at once, so the dialog stays on screen until
                                // savedSaveRequestState is cleared. saveComparisonAndSend receives
                                // that holder, the other dialog holders and the snapshots above.
                                scope.launch {
                                    saveComparisonAndSend(
                                        principal, workspace, selectedSources, comparisons, target, title, descriptor,
                                        thenSend, scope, originalRequest, workspaceGeneration, savedSaveWorkspaceState,
                                        savedSaveRequestState, currentPrincipalFn, savedDialogPrincipalState,
                                        savedProjectNoticeState, chatGraphState, talkModelState, runShareNoticeState,
                                    )
                                }
                            }
                        }
                    },
                    modifier = Modifier.heightIn(min = 56.dp),
                    enabled = projectTitleDraft.trim().isNotEmpty(),
                ) {
                    // The button label follows sendAfterSave at composition time, matching the
                    // title below.
                    Text(
                        if (savedSaveWorkspace.comparisonGlue.sendAfterSave) {
                            t("Send", "发送")
                        } else {
                            t("Save", "保存")
                        },
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = closeSavedSaveDialog, modifier = Modifier.heightIn(min = 56.dp)) {
                    Text(t("Cancel", "取消"))
                }
            },
            title = {
                Text(
                    if (savedSaveWorkspace.comparisonGlue.sendAfterSave) {
                        t("Send to Chat", "发到聊天")
                    } else {
                        t("Save comparison", "保存对比")
                    },
                )
            },
            text = {
                Column {
                    // An edit that would pass 200 code points is dropped whole, not truncated.
                    // Example: pasting text that brings a 190-code-point title to 205 leaves the
                    // title at 190. A surrogate-pair emoji counts as one code point.
                    OutlinedTextField(
                        projectTitleDraft,
                        { projected ->
                            // Cap the title at 200 code points.
                            if (projected.codePointCount(0, projected.length) <= 200) {
                                projectTitleDraft = projected
                            }
                        },
                        Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    // Shown whenever savedProjectNotice is non-null. Both close paths clear it, so
                    // it does not carry over into the next dialog.
                    savedProjectNotice?.let {
                        Text(it, color = Pose.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
    // Rename shares projectTitleDraft with the save dialog and does not reset it here. The field
    // starts with whatever the draft held when projectRename was set. `renaming` keeps the row
    // that was opened for the confirm lambda.
    val renaming = projectRename
    if (renaming != null) {
        AlertDialog(
            onDismissRequest = { projectRename = null; savedProjectNotice = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val title = projectTitleDraft.trim()
                        val comparisons = graph.savedComparisons()
                        if (title.isNotEmpty() && comparisons != null) {
                            // Mutate the row we opened, never whichever row is currently selected.
                            val principal = savedDialogPrincipal
                            // A null principal makes the click a no-op, and the dialog stays open.
                            if (principal != null) {
                                scope.launch {
                                    // The helper gets the rename, principal, notice and target
                                    // holders so it can close the dialog, report a problem or
                                    // refresh the selected comparison once the store call returns.
                                    renameComparison(
                                        principal, comparisons, renaming, title, currentPrincipalFn, projectRenameState,
                                        savedDialogPrincipalState, savedProjectNoticeState, savedComparisonTargetState,
                                    )
                                }
                            }
                        }
                    },
                    modifier = Modifier.heightIn(min = 56.dp),
                    enabled = projectTitleDraft.trim().isNotEmpty(),
                ) { Text(t("Save", "保存")) }
            },
            dismissButton = {
                TextButton(
                    onClick = { projectRename = null; savedProjectNotice = null },
                    modifier = Modifier.heightIn(min = 56.dp),
                ) { Text(t("Cancel", "取消")) }
            },
            title = { Text(t("Rename comparison", "改名对比")) },
            text = {
                Column {
                    // The same 200-code-point cap as the save dialog.
                    OutlinedTextField(
                        projectTitleDraft,
                        { projected ->
                            if (projected.codePointCount(0, projected.length) <= 200) {
                                projectTitleDraft = projected
                            }
                        },
                        Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    savedProjectNotice?.let {
                        Text(it, color = Pose.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
    // The delete dialog takes a list so one confirmation can remove several comparisons.
    val deleting = projectDelete
    if (deleting != null) {
        AlertDialog(
            onDismissRequest = { projectDelete = null; savedProjectNotice = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val principal = savedDialogPrincipal
                        if (principal != null) {
                            // The order matters: a null principal leaves the dialog open, while a
                            // missing comparison store closes it with no notice.
                            val comparisons = graph.savedComparisons()
                            if (comparisons == null) {
                                projectDelete = null
                            } else {
                                scope.launch {
                                    // The helper receives the delete, principal, notice and target
                                    // holders to close the dialog or show a notice once deletion
                                    // finishes.
                                    deleteSavedComparisons(
                                        principal, deleting, comparisons, currentPrincipalFn, projectDeleteState,
                                        savedDialogPrincipalState, savedProjectNoticeState, savedComparisonTargetState,
                                    )
                                }
                            }
                        }
                    },
                    modifier = Modifier.heightIn(min = 56.dp),
                ) { Text(t("Delete", "删除"), color = Pose.danger) }
            },
            dismissButton = {
                TextButton(
                    onClick = { projectDelete = null; savedProjectNotice = null },
                    modifier = Modifier.heightIn(min = 56.dp),
                ) { Text(t("Cancel", "取消")) }
            },
            title = {
                Text(
                    if (deleting.size > 1) {
                        // Only a list with more than one entry uses the counted form. A single
                        // entry, or an empty list, gets the singular title.
                        t("Delete {n} comparisons?", "删除 {n} 个对比？", "n" to deleting.size)
                    } else {
                        t("Delete comparison?", "删除对比？")
                    },
                )
            },
            text = {
                Column {
                    // The titles are joined with the ideographic comma and cut to three lines, so
                    // long selections are not listed in full.
                    Text(deleting.joinToString("、") { it.title }, maxLines = 3)
                    Text(
                        t("The saved comparison is removed; source videos are never touched.", "仅移除保存的对比，源视频不受影响。"),
                        color = Pose.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    savedProjectNotice?.let {
                        Text(it, color = Pose.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
    // Angle picker: choose which of the archive's angles to open.
    val angleRefs = archiveAngleRefs
    // The picker is shown while the list is non-null, even if it is empty. Cancel and dismiss both
    // set it back to null.
    if (angleRefs != null) {
        AlertDialog(
            onDismissRequest = { archiveAngleRefs = null },
            confirmButton = {
                TextButton(onClick = { archiveAngleRefs = null }, modifier = Modifier.heightIn(min = 56.dp)) { Text(t("Cancel", "取消")) }
            },
            title = { Text(t("Open with", "打开角度")) },
            text = {
                Column {
                    // The index goes to the label function so angles can be labelled by position.
                    // A tap clears the picker before opening the chosen reference.
                    angleRefs.forEachIndexed { i, ref ->
                        TextButton(onClick = { archiveAngleRefs = null; openArchiveRefFn(ref) }, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
                            Text(archiveAngleLabelFn(ref, i), color = Pose.primary)
                        }
                    }
                }
            },
        )
    }
    // Full-screen viewer for an archive attachment; tapping anywhere dismisses it.
    archiveAttachment?.let { bitmap ->
        Dialog(
            onDismissRequest = { archiveAttachment = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The Box covers the whole screen at 94% opaque black. Its clickable makes a tap
            // anywhere close the viewer; the Close button gives an explicit target.
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.94f)).clickable { archiveAttachment = null },
                contentAlignment = Alignment.TopStart,
            ) {
                // The image fits inside a 24 dp inset and keeps its aspect ratio. It has no
                // content description.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    contentScale = ContentScale.Fit,
                )
                TextButton(
                    onClick = { archiveAttachment = null },
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).heightIn(min = 56.dp),
                ) { Text(t("Close", "关闭")) }
            }
        }
    }
    // Confirm exiting while a session is running; exit only on confirmation.
    if (exitStopAsk) {
        // The prompt is cleared first. The exit launches only if exitBusy is false at the moment
        // of the tap, so a tap during an exit already in progress just closes the dialog.
        // exitNowFn receives true on this path.
        AlertDialog(
            onDismissRequest = { exitStopAsk = false },
            confirmButton = {
                TextButton(onClick = { exitStopAsk = false; if (!exitBusy) scope.launch { exitNowFn(true) } }, modifier = Modifier.heightIn(min = 56.dp)) { Text(t("Exit", "退出")) }
            },
            dismissButton = { TextButton(onClick = { exitStopAsk = false }, modifier = Modifier.heightIn(min = 56.dp)) { Text(t("Cancel", "取消")) } },
            text = { Text(t("A capture is running — it keeps recording until you confirm exit.", "正在采集 — 确定前它会继续录制。")) },
        )
    }
    // A plain notice with only a Close button; closing sets the message back to null.
    exitMessage?.let { notice ->
        AlertDialog(onDismissRequest = { exitMessage = null }, confirmButton = { TextButton(onClick = { exitMessage = null }, modifier = Modifier.heightIn(min = 56.dp)) { Text(t("Close", "关闭")) } }, text = { Text(notice) })
    }
    // Each line of the report becomes its own Text, so the report's line breaks are kept as
    // separate rows.
    targetTestReport?.let { report ->
        AlertDialog(
            onDismissRequest = { targetTestReport = null },
            confirmButton = {
                TextButton(onClick = { targetTestReport = null }, modifier = Modifier.heightIn(min = 56.dp)) { Text(t("Close", "关闭")) }
            },
            title = { Text(t("Test target recognition", "测试目标识别")) },
            text = { Column { report.lines().forEach { line -> Text(line) } } },
        )
    }
    // Watch device picker: picking a device closes the list and starts watching on it.
    val options = watchOptions
    // Both null and an empty list hide the picker. Closing sets an empty list rather than null.
    if (!options.isNullOrEmpty()) {
        AlertDialog(
            onDismissRequest = { watchOptions = emptyList() },
            confirmButton = { TextButton(onClick = { watchOptions = emptyList() }) { Text(t("Cancel", "取消")) } },
            title = { Text(t("Watch on", "手表显示到")) },
            text = {
                Column {
                    // A pick clears the list before calling startWatchFn, so the picker is gone
                    // even if starting takes time. Each button is labelled through deviceName with
                    // the selection's target owner.
                    options.forEach { selection ->
                        TextButton(
                            onClick = { watchOptions = emptyList(); startWatchFn(selection) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        ) { Text(deviceName(selection.target.owner)) }
                    }
                }
            },
        )
    }

    // Confirm logging the phone out of the bound account.
    val logInPromptSheet = logInAs
    // Only whether logInAs is null is checked here; the prompt appears for any non-null value.
    if (logInPromptSheet != null) {
        // Uses the bound account's email, falling back to its username. If the account is not
        // Bound, or both are null, the label is an empty string. The state value is read during
        // composition.
        val activeLabel = (graph.account.state.value as? AccountState.Bound)?.let {
            it.email ?: it.username
        }.orEmpty()
        // The prompt is cleared before logoutPhone is launched, so a second tap cannot launch it
        // twice from this dialog.
        AlertDialog(
            onDismissRequest = { logInAs = null },
            confirmButton = {
                TextButton(onClick = {
                    logInAs = null
                    scope.launch { logoutPhone() }
                }) { Text(t("Log out of phone", "退出登录手机号")) }
            },
            dismissButton = { TextButton(onClick = { logInAs = null }) { Text(t("Cancel", "取消")) } },
            title = { Text(t("Log out of {account}?", "登出 {account}？", "account" to activeLabel)) },
        )
    }
    // The pair is destructured as (title, detail); OK or dismiss clears it.
    logInAsRefusal?.let { (title, detail) ->
        AlertDialog(
            onDismissRequest = { logInAsRefusal = null },
            confirmButton = { TextButton(onClick = { logInAsRefusal = null }) { Text(t("OK", "好")) } },
            title = { Text(title) },
            text = { Text(detail) },
        )
    }
}
