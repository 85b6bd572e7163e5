/*
 * Shows the current recording destination as a chip and lets the user change it in a full-screen
 * folder picker. The graph-level overload turns a channel and an owner into live library views. It
 * then hands them to the settings-level overload, which reads and writes the destination in
 * RecordFolders, keyed by the view's scope. The picker walks one of two roots, the view for the
 * channel or the "demos" view, then their folder trees. It reports the pick through onPick and can
 * queue folder-creation ops through onNewFolder. A pick into the demos root first goes through the
 * public hint before it is stored.
 */
package video.pose.app.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.album.RecordDestination
import video.pose.app.album.RecordFolders
import video.pose.app.album.library.LibraryOp
import video.pose.app.album.library.LibraryView
import video.pose.app.album.library.LibraryWire
import video.pose.app.ui.BarIcon
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.album.NameDialog
import video.pose.app.ui.media.PublicHintDialog
import video.pose.app.ui.media.PublicHintKind
import video.pose.app.ui.media.rememberPublicHint
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

@Composable
fun RecordFolderSetting(
    graph: AppGraph,
    owner: String?,
    channel: String?,
    enabled: Boolean,
    onPicture: Boolean = false,
) {
    // Keyed on graph and owner, so a new owner asks the graph for its library again, and a null
    // result disables the chip below.
    val sync = remember(graph, owner) { graph.library() }
    val flow =
        remember(sync, channel, owner) {
            // All three must be present for a live view; otherwise a constant, empty view for the
            // channel keeps the rest of the UI working with no null checks.
            if (sync != null && channel != null && owner != null) {
                sync.view(channel, graph.libraryAccountFlow(owner))
            } else {
                flowOf(LibraryView(channel ?: ""))
            }
        }
    // The initial value lets the first frame render before the flow emits.
    val view by flow.collectAsStateWithLifecycle(LibraryView(channel ?: ""))
    val scope = rememberCoroutineScope()
    // Editing needs both a channel to write under and a library to read folders from, so a missing
    // one leaves the chip visible but not clickable.
    RecordFolderSetting(
        settings = graph.recordFolders,
        view = view,
        enabled = enabled && channel != null && sync != null,
        // the demos tree is only collected when the picker is open or the
        // saved destination resolves into it
        demos = { needed ->
            val collect =
                remember(sync, owner, needed) {
                    // The demos view is collected only when the settings overload asks for it;
                    // `needed` is a key, so a change swaps between the live flow and the constant
                    // one.
                    if (needed && sync != null && owner != null) {
                        sync.view("demos", graph.libraryAccountFlow(owner))
                    } else {
                        flowOf(LibraryView("demos"))
                    }
                }
            val state = collect.collectAsStateWithLifecycle(LibraryView("demos"))
            state.value
        },
        onNewFolder = { library, op -> scope.launch { sync?.enqueue(library, listOf(op)) } },
        onPicture = onPicture,
    )
}

/**
 * Maps the saved destination for view.scope to a chip label, and opens the picker on click. It has
 * no library wiring, so it can be driven by any LibraryView and callbacks.
 */
@Composable
fun RecordFolderSetting(
    settings: RecordFolders,
    view: LibraryView,
    enabled: Boolean,
    demos: @Composable (Boolean) -> LibraryView = { LibraryView("demos") },
    onNewFolder: ((String, LibraryOp) -> Unit)? = null,
    onPicture: Boolean = false,
) {
    val saved by settings.destinations.collectAsStateWithLifecycle()
    // `destinations` is a map keyed by scope, and decode turns the stored entry (possibly absent)
    // into a RecordDestination with a demo flag and an optional folder id.
    val chosen = RecordFolders.decode(saved[view.scope])
    // Keyed on view.scope, so switching channel drops any open picker.
    var open by remember(view.scope) { mutableStateOf(false) }
    val hint = rememberPublicHint()
    // close the picker once the setting gets disabled
    LaunchedEffect(enabled) { if (!enabled) open = false }
    // Gating on enabled hides the dialog in the same frame the setting turns off, before the
    // effect above has reset `open`.
    val picked = open && enabled
    // over a picture the chip takes the video colors
    val videoChip = onPicture
    // The demos tree is also needed to name a saved demo folder on the chip; a demo destination
    // without a folder shows just the root label, so nothing is collected then.
    val demoView = demos(picked || (chosen.demo && chosen.folderId != null))
    val library = if (chosen.demo) demoView else view
    // A folder id that no longer resolves in the chosen tree yields null, and the chip falls back
    // to the bare root label. For example, a deleted folder shows "Media" instead of "Media /
    // Trips".
    val name = chosen.folderId?.let { library.folders[it]?.name }
    val where =
        (if (chosen.demo) t("Public", "公众媒体") else t("Media", "媒体")) +
            (name?.let { " / $it" } ?: "")
    val hidden = t("Save to {name}", "保存到 {name}", "name" to where)
    // Called only from the picker's Save button.
    fun save(destination: RecordDestination) {
        fun apply() {
            // only a pick writes the destination
            if (destination.demo) {
                settings.setDemo(view.scope, destination.folderId)
            } else {
                settings.set(view.scope, destination.folderId)
            }
            open = false
        }
        // Demo destinations are passed to hint.ask with the UPLOAD kind and apply as the callback,
        // so the setting is written and the picker closed only through that path; other
        // destinations apply at once.
        if (destination.demo) hint.ask(PublicHintKind.UPLOAD, ::apply) else apply()
    }
    // the summary is the chip's content description
    Box(
        modifier =
            Modifier
                .heightIn(min = 48.dp)
                .clickable(enabled = enabled, role = Role.Button, onClick = { open = true })
                .semantics(mergeDescendants = true) { contentDescription = hidden },
        contentAlignment = Alignment.Center,
    ) {
        // The 40dp chip sits inside the 48dp clickable box, so the touch target is larger than
        // what is drawn.
        Row(
            modifier =
                Modifier
                    .heightIn(min = 40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (videoChip) Pose.videoChip else Pose.surface)
                    .border(
                        1.5.dp,
                        if (videoChip) Pose.videoChipEdge else Pose.surfaceBorder,
                        RoundedCornerShape(20.dp),
                    )
                    .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val tint = if (videoChip) Pose.onVideo else Pose.textPrimary
            Icon(
                if (chosen.demo) Icons.Rounded.Public else Icons.Rounded.Folder,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = where,
                style = MaterialTheme.typography.labelMedium,
                color = tint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // The dialog leaves the composition when closed, so the picker's remembered level starts again
    // from the saved destination on each open.
    if (picked) {
        Dialog(
            onDismissRequest = { open = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            RecordDestinationPicker(
                review = view,
                demos = demoView,
                chosen = chosen,
                onPick = ::save,
                onNewFolder = onNewFolder,
                onDismiss = { open = false },
            )
            // Placed inside the dialog so the hint draws over the picker, not behind it.
            PublicHintDialog(hint)
        }
    }
}

@Composable
fun RecordDestinationPicker(
    review: LibraryView,
    demos: LibraryView,
    chosen: RecordDestination,
    onPick: (RecordDestination) -> Unit,
    onNewFolder: ((String, LibraryOp) -> Unit)?,
    onDismiss: () -> Unit,
) {
    // The drill position: a null demo is the top level that lists both roots, and a null folder is
    // the root of the chosen tree.
    data class Level(
        val demo: Boolean?,
        val folder: String?,
    )
    // Starts at the currently saved destination, so the picker opens inside its folder.
    var level by remember { mutableStateOf(Level(chosen.demo, chosen.folderId)) }
    // the drill position only counts while its folder is still in the tree
    val library = level.demo?.let { if (it) demos else review }
    // A stale folder id is treated as the tree's root, both for display and for what Save stores.
    val at = level.folder?.takeIf { library?.folders?.containsKey(it) == true }
    var naming by remember { mutableStateOf<Pair<Boolean, String?>?>(null) }
    val rootLabel = if (level.demo == true) t("Public", "公众媒体") else t("Media", "媒体")

    // Goes to the parent of the current folder, to the tree root when the parent id is null, and
    // to the top level from a root. For example, Media / A / B goes to A, then to Media, then to
    // the two roots.
    fun up() {
        level = if (at == null) Level(demo = null, folder = null) else level.copy(folder = library?.folders?.get(at)?.parentId)
    }
    // Back climbs one level and closes the picker at the roots
    BackHandler(enabled = true) { if (library == null) onDismiss() else up() }
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Pose.background)
                .statusBarsPadding()
                .navigationBarsPadding(),
    ) {
        // cancel, title and the path of the current level
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).heightIn(min = 56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BarIcon(Icons.Rounded.Close, t("Cancel", "取消"), onDismiss)
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    t("Save to", "保存到"),
                    style = MaterialTheme.typography.titleMedium,
                    color = Pose.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (library != null) {
                    Text(
                        text = (listOf(rootLabel) + library.path(at).map { it.name }).joinToString(" / "),
                        style = MaterialTheme.typography.bodySmall,
                        color = Pose.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Only this list takes the leftover height, so the header and the Save button stay pinned.
        LazyColumn(modifier = Modifier.weight(1f)) {
            if (library == null) {
                // at the top the two roots are offered
                item(key = "review") {
                    PickerRow(
                        icon = Icons.Rounded.VideoLibrary,
                        label = t("Media", "媒体"),
                        selected = !chosen.demo,
                        onClick = { level = Level(demo = false, folder = null) },
                    )
                }
                item(key = "demos") {
                    PickerRow(
                        icon = Icons.Rounded.PlayCircle,
                        label = t("Public", "公众媒体"),
                        selected = chosen.demo,
                        onClick = { level = Level(demo = true, folder = null) },
                    )
                }
            } else {
                // The up row's label names where it leads: the top level from a root, otherwise
                // the parent's name, with the root label when the parent is the root or missing.
                item(key = "up") {
                    val parent = at?.let { library.folders[it]?.parentId }
                    val label =
                        when {
                            at == null -> t("Save to", "保存到")
                            parent != null -> library.folders[parent]?.name ?: rootLabel
                            else -> rootLabel
                        }
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable(role = Role.Button, onClick = { up() })
                                .padding(horizontal = Pose.gutter),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.ArrowBack, null, tint = Pose.primary)
                        Spacer(Modifier.width(14.dp))
                        Text(
                            label,
                            style = MaterialTheme.typography.bodyLarge,
                            color = Pose.primary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Folder creation is offered only with a callback and while depth(at) is below 6,
                // so no new folder is created at that depth or deeper.
                if (onNewFolder != null && library.depth(at) < 6) {
                    item(key = "new") {
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .clickable(role = Role.Button) {
                                        // Records which tree and parent the new folder goes under;
                                        // level.demo is never null in this branch, because library
                                        // is derived from it, so the elvis only narrows the type.
                                        naming = (level.demo ?: return@clickable) to at
                                    }.padding(horizontal = Pose.gutter),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Rounded.CreateNewFolder, null, tint = Pose.primary)
                            Spacer(Modifier.width(14.dp))
                            Text(
                                t("New folder", "新建文件夹"),
                                style = MaterialTheme.typography.bodyLarge,
                                color = Pose.primary,
                            )
                        }
                    }
                }
                // only folders with a valid id are listed
                val subs = library.children(at).filter { RecordFolders.valid(it.id) }
                // Keys are folder ids, so rows keep their identity as the tree updates from the
                // flow.
                items(subs.size, key = { subs[it].id }) { index ->
                    val folder = subs[index]
                    // Tapping a folder drills into it rather than picking it; a destination is
                    // stored only through Save here. The check shows only when both the tree and
                    // the folder id match the saved one.
                    PickerRow(
                        icon = Icons.Rounded.Folder,
                        label = folder.name,
                        selected = chosen.demo == level.demo && chosen.folderId == folder.id,
                        onClick = { level = level.copy(folder = folder.id) },
                    )
                }
            }
        }
        // Saves the current level, `at` as the folder and level.demo as the flag, positionally; it
        // is disabled at the top level, where no tree is chosen.
        PrimaryButton(
            text = t("Save here", "保存到这里"),
            onClick = { level.demo?.let { onPick(RecordDestination(at, it)) } },
            modifier = Modifier.fillMaxWidth().padding(Pose.gutter),
            enabled = library != null,
        )
    }
    // `naming` holds the tree flag and parent id captured on tap, so the dialog targets that spot
    // even if the user moves while it is open.
    naming?.let { (demo, parentId) ->
        val viewAt = if (demo) demos else review
        NameDialog(
            initial = t("New folder", "新建文件夹"),
            title = t("New folder", "新建文件夹"),
            hint =
                if (demo) {
                    t("It appears in Public.", "会出现在公众媒体中。")
                } else {
                    t("It appears in Media.", "会出现在媒体中。")
                },
            onSave = { typed ->
                val name = typed.trim()
                if (onNewFolder != null && LibraryWire.validName(name)) {
                    // The op gets fresh op and folder ids and is sent under the target view's
                    // scope. freeName is given the parent and the typed name, so the name stored
                    // can differ from what was typed. The picker does not move into the new
                    // folder; it appears in the list once the view updates.
                    onNewFolder(viewAt.scope, LibraryOp.FolderCreate(LibraryWire.mintOpId(), LibraryWire.mintFolderId(), parentId, viewAt.freeName(parentId, name)))
                }
                naming = null
            },
            onDismiss = { naming = null },
            action = t("Create", "创建"),
            canSave = { LibraryWire.validName(it.trim()) },
        )
    }
}

/**
 * One tappable picker entry: leading icon, label, optional check mark and a trailing chevron.
 */
@Composable
private fun PickerRow(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = Pose.gutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading icon has no description because the label already names the entry.
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Pose.primary)
        Spacer(Modifier.width(14.dp))
        // Weight 1f takes the free width, so the check and chevron stay at the end and a long
        // label is cut off with an ellipsis.
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = Pose.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // check mark on the selected entry
        if (selected) {
            // Unlike the other icons, the check carries a description, so the selected state is
            // announced.
            Icon(
                Icons.Rounded.Check,
                contentDescription = t("Selected", "已选择"),
                tint = Pose.primary,
            )
        }
        // Drawn on every entry, including the root entries and folders with no children.
        Icon(Icons.Rounded.ChevronRight, null, tint = Pose.textSecondary)
    }
}
