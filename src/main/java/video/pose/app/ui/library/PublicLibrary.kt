/*
 * Shows the public library one folder at a time, as a grid of subfolders and then videos, with
 * selection, an action sheet, rename dialogs and new folders. Screen state lives in MutableState
 * holders that small top-level helpers change in fixed orders: go clears any pending rename, the
 * open rename, the selection and the folder, in that order. Edits become LibraryOps that are sent
 * to the library off the main scope, so the view changes only when publicView reflects them.
 * Folders and videos share one selected list and one rename slot, told apart by key prefixes.
 */
package video.pose.app.ui.library

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.DriveFileRenameOutline
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import video.pose.app.album.WatchNavTab
import video.pose.app.album.library.DemoItem
import video.pose.app.album.library.LibraryOp
import video.pose.app.album.library.LibraryView
import video.pose.app.album.library.LibraryWire
import video.pose.app.ui.BarIcon
import video.pose.app.ui.media.LibraryOutboxHeader
import video.pose.app.ui.media.LocalMediaPublic
import video.pose.app.ui.media.MediaNav
import video.pose.app.ui.media.MediaTabHost
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** What the library's action sheet is open on. */
internal sealed interface Target {
    /**
     * A folder is targeted by its id. An item is targeted by its id, not its ref, and the sheet
     * looks it up in view.items by that id.
     */
    data class Folder(val id: String) : Target
    data class Item(val id: String) : Target
}

/** Folders and items share one selected list, told apart by these keys. */
internal fun folderKey(id: String): String = "folder:$id"
/**
 * Item keys use the ref, unlike Target.Item. The screen later strips these exact prefixes to
 * recover the ids and refs.
 */
internal fun itemKey(ref: String): String = "item:$ref"

/** Adds or drops [key]; the selection ends with its last key. */
internal fun toggle(selecting: MutableState<Boolean>, selected: MutableState<List<String>>, key: String) {
    // A key already present is removed; a new key is appended. For example, toggling "folder:a" on
    // ["folder:a"] leaves an empty list, and that also turns selecting off.
    selected.value = if (key in selected.value) selected.value - key else selected.value + key
    if (selected.value.isEmpty()) selecting.value = false
}

internal fun leaveSelection(selecting: MutableState<Boolean>, selected: MutableState<List<String>>) {
    selecting.value = false
    selected.value = emptyList()
}

/** Opens folder [id] ("" is the root), ending any selection, rename or rename waiting on a new folder. */
internal fun go(
    pendingRenameFolder: MutableState<Pair<String, String>?>,
    folderId: MutableState<String>,
    selecting: MutableState<Boolean>,
    selected: MutableState<List<String>>,
    renaming: MutableState<String?>,
    id: String,
) {
    // Clearing the pending rename first stops the LaunchedEffect from opening a rename for a
    // folder made before the navigation.
    pendingRenameFolder.value = null
    renaming.value = null
    leaveSelection(selecting, selected)
    folderId.value = id
}

internal fun renameFolder(
    view: LibraryView,
    onOps: (List<LibraryOp>) -> Unit,
    renaming: MutableState<String?>,
    toast: MutableState<String?>,
    id: String,
    newName: String,
) {
    // On a name problem the dialog stays open, because renaming is cleared only after a successful
    // rename. "name_conflict" gets its own toast, and any other problem gets a generic one.
    val name = newName.trim()
    when (LibraryActions.folderNameProblem(view, id, name)) {
        null -> {
            onOps(listOf(LibraryOp.FolderRename(LibraryWire.mintOpId(), id, name)))
            renaming.value = null
        }
        "name_conflict" -> toast.value = t("A folder here already has that name.", "这里已有同名文件夹。")
        else -> toast.value = t("That name can't be used.", "不能使用这个名字。")
    }
}

internal fun renameItem(
    onOps: (List<LibraryOp>) -> Unit,
    renaming: MutableState<String?>,
    toast: MutableState<String?>,
    item: DemoItem,
    newName: String,
) {
    val name = newName.trim()
    // Items are checked only with validName; there is no name-conflict check. The op names the
    // item by its ref.
    if (!LibraryWire.validName(name)) {
        toast.value = t("That name can't be used.", "不能使用这个名字。")
        return
    }
    onOps(listOf(LibraryOp.ItemRename(LibraryWire.mintOpId(), item.ref, name)))
    renaming.value = null
}

/**
 * The public library the Media tab's Public cell opens: the folders and videos of [MediaTabHost.publicView], a folder
 * at a time. Tapping a folder opens it and a video plays through [itemTap]; a long press opens the action sheet
 * (open, rename, select). Selected folders and videos can be copied to the library clipboard; the search opens
 * through [LocalMediaPublic]. Back leaves a
 * selection, then the folder, then the library. The folder open is the [watch] room's navigation: sent while
 * presenting, the presenter's opened while following.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PublicLibraryScreen(host: MediaTabHost, watch: WatchNavBinding? = null, itemTap: (DemoItem) -> Unit = {}) {
    val view = host.publicView
    // If library(false) is null, the ops are not enqueued.
    val onOps: (List<LibraryOp>) -> Unit = { ops -> host.scope.launch { host.graph.library(false)?.enqueue(view.scope, ops) } }
    val pictures = remember(host.deviceId) { host.deviceId?.let(host.graph::demoThumbnails) }
    // Only the open folder survives a configuration change through rememberSaveable. The
    // selection, sheet, rename and toast start over.
    val folderId = rememberSaveable { mutableStateOf("") }
    val selecting = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf(listOf<String>()) }
    val renaming = remember { mutableStateOf<String?>(null) }
    val pendingRenameFolder = remember { mutableStateOf<Pair<String, String>?>(null) }
    val sheet = remember { mutableStateOf<Target?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    // Is null at the root, and also for a folder id the view no longer holds, so the screen then
    // shows root contents.
    val open = folderId.value.takeIf { it in view.folders }
    val goTo = { id: String -> go(pendingRenameFolder, folderId, selecting, selected, renaming, id) }
    DemoCoverPrefetch(host.graph, host.deviceId, view)
    // A null folder from the room's navigation opens the root.
    WatchNavEffects(WatchNavTab.DEMOS, open, view.folders, watch) { goTo(it.orEmpty()) }

    // A folder made here is renamed as soon as the view holds it.
    LaunchedEffect(view.folders, pendingRenameFolder.value) {
        // Waits until the view holds the new folder, then opens its rename dialog once and clears
        // the pending entry.
        val (id, _) = pendingRenameFolder.value ?: return@LaunchedEffect
        if (id in view.folders) { renaming.value = folderKey(id); pendingRenameFolder.value = null }
    }
    // A new toast value restarts the wait, so each message stays up for 3 seconds from when it was
    // set.
    LaunchedEffect(toast.value) { if (toast.value != null) { delay(3_000); toast.value = null } }
    BackHandler {
        when {
            selecting.value -> leaveSelection(selecting, selected)
            // Goes to the open folder's parent, or to the root when it has none.
            open != null -> goTo(view.folders[open]?.parentId.orEmpty())
            else -> MediaNav.inPublic = false
        }
    }

    val folders = view.children(open)
    // The root shows the videos filed nowhere; a folder, those filed in it.
    val items = view.liveItems()
        .filter { if (open == null) it.ref !in view.filed else it.ref in view.refsIn(open) }
        .sortedByDescending { it.createdAtMs }
    Column(Modifier.fillMaxSize().background(Pose.background)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
            BarIcon(icon = Icons.AutoMirrored.Rounded.ArrowBack, label = t("Back", "返回"), tint = Pose.textPrimary, onClick = {
                if (open != null) goTo(view.folders[open]?.parentId.orEmpty()) else MediaNav.inPublic = false
            })
            // The path reads from the root down, joined by " / ". The root's empty path shows the
            // "Public" title.
            val title = if (selecting.value) t("{n} selected", "已选 {n} 项", "n" to selected.value.size)
                else view.path(open).joinToString(" / ") { it.name }.ifEmpty { t("Public", "公众媒体") }
            Text(title, Modifier.weight(1f), color = Pose.textPrimary, style = MaterialTheme.typography.titleMedium, maxLines = 1)
            if (selecting.value) {
                // Selected keys are split by prefix back into item refs and folder ids, copied
                // with the open folder as the source, and then the selection ends.
                TextButton(onClick = {
                    LibraryClipboard.copy(LibraryClipboard.Content(
                        view.scope, open,
                        refs = selected.value.filter { it.startsWith("item:") }.map { it.removePrefix("item:") },
                        folders = selected.value.filter { it.startsWith("folder:") }.map { it.removePrefix("folder:") },
                    ))
                    leaveSelection(selecting, selected)
                }) { Text(t("Copy", "复制")) }
                TextButton(onClick = { leaveSelection(selecting, selected) }) { Text(t("Cancel", "取消")) }
            } else {
                LocalMediaPublic.current?.let { BarIcon(icon = Icons.Rounded.Search, label = t("Search", "搜索"), tint = Pose.textPrimary, onClick = it.onSearch) }
            }
            if (!selecting.value && view.loaded) {
                // newFolder returns null when the folder can't take a subfolder. Otherwise the new
                // folder is sent and remembered, so the effect above renames it once it arrives.
                BarIcon(icon = Icons.Rounded.CreateNewFolder, label = t("New folder", "新建文件夹"), tint = Pose.textPrimary, onClick = {
                    val op = LibraryActions.newFolder(view, open, t("Folder", "文件夹"))
                    if (op == null) toast.value = t("Folders can't go deeper here.", "这里不能再建子文件夹。")
                    else { onOps(listOf(op)); pendingRenameFolder.value = op.id to op.name }
                })
            }
        }
        WatchNavChip(watch)
        // The library's edits not on the server yet (Unsynced N), whose tap sends them.
        LibraryOutboxHeader()
        // The loading text and the empty text are mutually exclusive. The grid below is still
        // drawn in either case.
        when {
            !view.loaded -> Text(t("Loading…", "加载中…"), Modifier.padding(Pose.gutter), color = Pose.textSecondary)
            folders.isEmpty() && items.isEmpty() ->
                Text(t("Nothing here yet", "这里还没有内容"), Modifier.padding(Pose.gutter), color = Pose.textSecondary)
        }
        LazyVerticalGrid(
            GridCells.Adaptive(140.dp), Modifier.weight(1f), contentPadding = PaddingValues(Pose.gutter),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The prefixed keys keep folder and item grid keys distinct even when an id equals a
            // ref.
            items(folders, key = { folderKey(it.id) }) { folder ->
                val key = folderKey(folder.id)
                FolderTile(
                    title = folder.name,
                    count = view.refsUnder(folder.id).size,
                    onClick = { if (selecting.value) toggle(selecting, selected, key) else goTo(folder.id) },
                    onLongClick = { if (selecting.value) toggle(selecting, selected, key) else sheet.value = Target.Folder(folder.id) },
                    cover = { m -> Box(m.background(Pose.surface), contentAlignment = Alignment.Center) {
                        Icon(if (key in selected.value) Icons.Rounded.CheckCircle else Icons.Rounded.Folder, null, tint = Pose.primary)
                    } },
                )
            }
            items(items, key = { itemKey(it.ref) }) { item ->
                val key = itemKey(item.ref)
                Column(Modifier.combinedClickable(
                    onClick = { if (selecting.value) toggle(selecting, selected, key) else itemTap(item) },
                    onLongClick = { if (selecting.value) toggle(selecting, selected, key) else sheet.value = Target.Item(item.id) },
                )) {
                    Box {
                        DemoPicture(item, pictures, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(Pose.cardRadius)))
                        if (key in selected.value) Icon(Icons.Rounded.CheckCircle, null, Modifier.padding(6.dp), tint = Pose.primary)
                    }
                    Text(item.title, color = Pose.textPrimary, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                    Text(durationLabel(item.durationUs), color = Pose.textSecondary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        toast.value?.let { Text(it, Modifier.fillMaxWidth().background(Pose.surface).padding(Pose.gutter), color = Pose.textPrimary) }
    }

    sheet.value?.let { target ->
        val close = { sheet.value = null }
        // An item missing from view.items gives a null key. Rename then just clears renaming, and
        // Select does nothing.
        val (title, key) = when (target) {
            is Target.Folder -> view.folders[target.id]?.name to folderKey(target.id)
            is Target.Item -> view.items[target.id]?.title to view.items[target.id]?.let { itemKey(it.ref) }
        }
        AlertDialog(onDismissRequest = close, confirmButton = {}, text = {
            LibrarySheet(title.orEmpty(), onDismiss = close) {
                if (target is Target.Folder) SheetRow(t("Open", "打开"), Icons.Rounded.FolderOpen) { close(); goTo(target.id) }
                SheetRow(t("Rename", "重命名"), Icons.Rounded.DriveFileRenameOutline) { close(); renaming.value = key }
                SheetRow(t("Select", "选择"), Icons.Rounded.CheckCircle) {
                    close()
                    if (key != null) { selecting.value = true; selected.value = listOf(key) }
                }
            }
        })
    }

    // Turns the key back into a folder, only when it has the folder prefix, or into a live item
    // matched by its item key.
    renaming.value?.let { key ->
        val folder = view.folders[key.removePrefix("folder:")]?.takeIf { key.startsWith("folder:") }
        val item = view.liveItems().firstOrNull { itemKey(it.ref) == key }
        // Keyed on the rename key, so each target starts from its current name and keeps typed
        // text across configuration changes.
        val name = rememberSaveable(key) { mutableStateOf(folder?.name ?: item?.title.orEmpty()) }
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text(t("Rename", "重命名")) },
            text = { OutlinedTextField(name.value, { name.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    when {
                        // When the target has vanished from the view, Save just closes the dialog.
                        folder != null -> renameFolder(view, onOps, renaming, toast, folder.id, name.value)
                        item != null -> renameItem(onOps, renaming, toast, item, name.value)
                        else -> renaming.value = null
                    }
                }) { Text(t("Save", "保存")) }
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text(t("Cancel", "取消")) } },
        )
    }
}
