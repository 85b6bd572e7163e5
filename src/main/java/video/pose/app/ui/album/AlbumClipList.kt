package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Compare
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.EmptyClipReviews
import video.pose.app.album.EmptyRunMarks
import video.pose.app.album.EmptyRunVoiceovers
import video.pose.app.album.RunKey
import video.pose.app.album.SavedComparison
import video.pose.app.album.WatchNavTab
import video.pose.app.album.imports.ImportJobStatus
import video.pose.app.album.library.LibraryOp
import video.pose.app.album.library.LibraryWire
import video.pose.app.album.threads.CommentsState
import video.pose.app.album.threads.RefKind
import video.pose.app.album.threads.ThreadRef
import video.pose.app.album.threads.VideoKey
import video.pose.app.album.threads.VideoThreadTarget
import video.pose.app.chat.ShareOpenRequests
import video.pose.app.ui.library.FolderTile
import video.pose.app.ui.library.LibraryActions
import video.pose.app.ui.library.ReviewFolders
import video.pose.app.ui.library.WatchNavBinding
import video.pose.app.ui.library.WatchNavChip
import video.pose.app.ui.library.WatchNavEffects
import video.pose.app.ui.library.folderCountText
import video.pose.app.ui.Screen
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.library.LibrarySheet
import video.pose.app.ui.library.SheetRow
import video.pose.app.ui.media.LinkJobsHere
import video.pose.app.ui.media.MediaStarBadge
import video.pose.app.ui.media.MediaUploadFab
import video.pose.app.ui.media.PublicCell
import video.pose.app.ui.runClipImportAction
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.core.album.AlbumDayLabel

/**
 * The Media tab's review: the Public cell, then the album's own clips ([source]: kept takes, imports under way and
 * their outcome), the saved [comparisons] and the channel's [calls] by day ([ReviewDay], newest first), as a grid of
 * tiles or, without [grid], a [ClipRow] each with its tile badges. A clip's tap is [ClipTapAction]: it retries or
 * resumes a stopped import, watches a clip still recording ([onWatch]), else opens the clip's angle that [clipTap]
 * names through [onOpen], or lists why none can open ([ClipUnavailableDialog]); a long press offers to
 * move the clip to the recycle bin ([AlbumClips.hide]). A comparison opens through [onCompare] ([CompareAction]);
 * held ([CompareHoldAction]) it offers Rename and Delete. Upload picks videos on the phone and imports them
 * ([rememberFolderImportPicker]), or with a channel's [folders] imports a link, whose jobs show under the bar ([LinkJobsHere]).
 * The folder open is the [watch] room's navigation: sent while presenting, the presenter's opened while following.
 */
@Composable
fun AlbumClipList(
    graph: AppGraph,
    source: AlbumClips,
    grid: Boolean,
    comparisons: List<SavedComparison>,
    calls: List<CallRunEntry>,
    folders: ReviewFolders?,
    onOpen: (Clip, String) -> Unit,
    onWatch: (Clip) -> Unit,
    onPublic: () -> Unit,
    onCompare: (SavedComparison) -> Unit,
    onRenameComparison: (SavedComparison) -> Unit,
    onDeleteComparison: (SavedComparison) -> Unit,
    onOpenCall: (CallRunEntry) -> Unit,
    onHoldCall: (CallRunEntry) -> Unit,
    onCues: (() -> Unit)?,
    watch: WatchNavBinding? = null,
) {
    val scope = rememberCoroutineScope()
    val parts = graph.albumParts
    val clips by source.clips.collectAsStateWithLifecycle()
    val marks by (parts?.marks ?: EmptyRunMarks).marks.collectAsStateWithLifecycle()
    val voiceovers by (parts?.voiceovers ?: EmptyRunVoiceovers).voiceovers.collectAsStateWithLifecycle()
    val reviews by (parts?.reviews ?: EmptyClipReviews).reviews.collectAsStateWithLifecycle()
    val trims by graph.clipTrims().runTrims.collectAsStateWithLifecycle()
    // The copies' speeds are sampled while the list shows.
    LifecycleStartEffect(source) { albumClipsSpeedsShown(this, source) }
    // With a channel open (its folders' scope), Upload also offers a link, whose jobs list in the review.
    val upload = rememberFolderImportPicker(graph, scope, LocalContext.current, folders?.view?.scope)
    var binning by remember { mutableStateOf<ClipKey?>(null) }
    var holding by remember { mutableStateOf<SavedComparison?>(null) }
    var details by remember { mutableStateOf<Clip?>(null) }
    // The folder open in the review (null: its root), the selection (null: not selecting), and a move being placed.
    val folderId = remember { mutableStateOf<String?>(null) }
    var selection by remember { mutableStateOf<Set<ClipKey>?>(null) }
    var move by remember { mutableStateOf<ReviewMove?>(null) }
    var folderHold by remember { mutableStateOf<ReviewFolderCell?>(null) }
    var renaming by remember { mutableStateOf<ReviewFolderCell?>(null) }
    // A folder shared to this phone opens once the review's library lists it.
    val shownLibrary = rememberUpdatedState(folders)
    val wantedFolder = ShareOpenRequests.folder.collectAsStateWithLifecycle()
    LaunchedEffect(folders?.scope, wantedFolder.value) { restoreWantedFolder(shownLibrary, folders, wantedFolder, folderId) }
    // Hidden clips are in the recycle bin.
    val shown = clips.filterNot { it.hidden }
    val selfDevice = graph.existingMount()?.deviceId.orEmpty()
    val badges = tileBadgeCountsByClip(shown, marks, voiceovers, selfDevice)
    // Each take's comment thread, read while its row shows (observeThreadKeys), counts on its badges too.
    val threadStates = remember { mutableStateMapOf<ClipKey, CommentsState>() }
    val visibleThreadKeys = remember { mutableStateMapOf<ClipKey, Boolean>() }
    val clipsByThreadKey = rememberUpdatedState(shown.associateBy { it.key })
    val threadComments = graph.videoCommentsSync()
    LaunchedEffect(threadComments) {
        threadComments?.let { observeThreadKeys(true, visibleThreadKeys, clipsByThreadKey, selfDevice, threadStates, it) }
    }
    val onTileVisible = { key: ClipKey, visible: Boolean -> if (visible) visibleThreadKeys[key] = true else visibleThreadKeys.remove(key); Unit }
    val open = folderId.value?.takeIf { folders?.view?.folders?.containsKey(it) == true }
    WatchNavEffects(WatchNavTab.REVIEW, open, folders?.view?.folders.orEmpty(), watch) { folderId.value = it }
    // In a folder: the takes and comparisons filed in it; at the root, everything.
    val entries = if (folders != null && open != null) {
        val refs = folders.view.refsIn(open)
        folders.clipsIn(open, shown).map { ReviewEntry.Run(it) } +
            comparisons.filter { folders.comparisonRef(it.id) in refs }.map { ReviewEntry.Compare(it) }
    } else shown.map { ReviewEntry.Run(it) } + comparisons.map { ReviewEntry.Compare(it) } + calls.map { ReviewEntry.Call(it) }
    val cells = folders?.takeIf { open == null }?.view?.children(null).orEmpty().map { f ->
        ReviewFolderCell(f.id, f.name, folders!!.countUnder(f.id, shown, comparisons.map { it.id }), f.id == renaming?.id,
            cover = newestFolderClip(folders, f.id, shown), system = f.system)
    }
    val days = reviewDays(entries)
    val today = LocalDate.now()
    val tap = { clip: Clip ->
        ClipTapAction(
            pickForTalk = null, clip, selecting = selection != null,
            onSelect = { c -> selection = selection.orEmpty().let { if (c.key in it) it - c.key else it + c.key } }, onActions = { binning = it.key },
            onImportTap = { c ->
                val importing = c.importing ?: return@ClipTapAction
                scope.launch {
                    runClipImportAction(
                        if (importing.status == ImportJobStatus.PAUSED) ClipImportAction.RESUME else ClipImportAction.RETRY,
                        graph, importing,
                    )
                }
            },
            // The clip tapped while it records is the one to watch.
            watchKey = clip.key, onWatch = onWatch,
            onOpenClip = onOpen, onDetails = { details = it }, channelTile = { _, _ -> false },
        )
    }
    @Composable
    fun entry(e: ReviewEntry, tile: Boolean) {
        when (e) {
            is ReviewEntry.Run -> {
                val facts = trainingRow(e.clip, reviews[e.clip.key], trims[e.clip.key]?.let { it.toMs - it.fromMs })
                val selected = selection?.let { e.clip.key in it }
                if (tile) ClipGridTile(e.clip, facts, tap(e.clip), onLongPress = { binning = e.clip.key }, selected)
                else {
                    // The review line: who reviewed the take, its latest comment and a mic for a voice-over.
                    val run = RunKey(e.clip.riderId ?: selfDevice, e.clip.key)
                    ClipRow(e.clip, facts, onOpen = tap(e.clip), onOpenAt = null, onLongPress = { binning = e.clip.key },
                        selected = selected, onSelect = tap(e.clip), speeds = source.transferSpeeds,
                        detail = reviewLine(facts, marks[run].orEmpty(), voiceovers[run].orEmpty(), selfDevice) { graph.selectedPerson(it) ?: graph.rosterName(it) })
                    DisposableEffect(e.clip.key, effect = TileVisibleEffect(onTileVisible, e.clip))
                    val counts = badges[e.clip.key] ?: TileBadgeCounts.None
                    val thread = threadStates[e.clip.key]
                    // The newest recording: the thread's, else the newest voice-over kept here.
                    val newest = thread?.newestRecordingRef ?: voiceovers[run].orEmpty().filter { it.playable }.maxByOrNull { it.createdAtMs }
                        ?.let { ThreadRef(RefKind.VOICEOVER, it.key.id) }
                    TileBadgeRow(
                        thread?.let { TileBadgeCounts(maxOf(counts.recordings, it.recordingCount), maxOf(counts.comments, it.count - it.recordingCount)) } ?: counts,
                        // The gold badge opens the take with its newest recording playing.
                        { graph.offerVideoThreadTarget(VideoThreadTarget(VideoKey(run.riderId, e.clip.key.sessionId, e.clip.key.runId), null, newest,
                            play = true, id = System.nanoTime())); tap(e.clip)() }
                            .takeIf { tileBadgeTapEnabled(newest != null, selection != null, picker = false) },
                        Modifier.padding(start = Pose.gutter + RowThumbWidth))
                }
            }
            is ReviewEntry.Compare -> ReviewCard(Icons.Rounded.Compare, e.project.title, t("Comparison", "对比"), tile,
                CompareAction(onCompare, e), CompareHoldAction({ holding = it }, e))
            is ReviewEntry.Call -> ReviewCard(Icons.Rounded.Call, e.call.title, e.call.lengthMs?.let { formatClockLength(it) }, tile,
                OpenCallAction(onOpenCall, e), HoldCallAction(onHoldCall, e))
        }
    }
    // At most half a screen, scrolled, so the rider's album below keeps its place.
    Column(Modifier.fillMaxWidth().heightIn(max = (LocalConfiguration.current.screenHeightDp / 2).dp)) {
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            ReviewBar(
                folder = open?.let { folders?.view?.folders?.get(it)?.name }, selected = selection?.size, selectable = folders != null, onCues = onCues,
                onAll = { folderId.value = null }, onSelect = { selection = emptySet() }, onDone = { selection = null },
                onMove = { selection?.let { keys -> move = ReviewMove(shown.filter { it.key in keys }, folders?.view?.children(null).orEmpty().map { it.id }) } },
                onCopy = {
                    selection?.let { keys -> folders?.copy(shown.filter { it.key in keys }, emptyList(), from = open) }
                    selection = null
                },
            )
            WatchNavChip(watch)
            LinkJobsHere(folders?.view?.scope, open, isPublic = false, folders?.view?.folders?.keys.orEmpty())
            if (open == null) {
                val folderCell = { cell: ReviewFolderCell, tile: Boolean -> @Composable {
                    ReviewFolderTile(cell, tile, FolderOpenAction({ folderId.value = it }, cell), FolderHoldAction({ folderHold = cell }, cell))
                } }
                if (grid) (listOf<@Composable () -> Unit>({ PublicCell(dimmed = false, grid = true, onClick = onPublic) }) + cells.map { folderCell(it, true) })
                    .chunked(GRID_COLUMNS).forEach { ReviewGridRow(it) }
                else {
                    PublicCell(dimmed = false, onClick = onPublic)
                    cells.forEach { folderCell(it, false)() }
                }
            }
            days.forEach { day ->
                AlbumDayHeader(when (day.day) {
                    null -> AlbumDayLabel.DateUncertain
                    today -> AlbumDayLabel.Today
                    today.minusDays(1) -> AlbumDayLabel.Yesterday
                    else -> AlbumDayLabel.Day(day.day)
                }, Modifier.padding(horizontal = Pose.gutter))
                if (grid) day.entries.chunked(GRID_COLUMNS).forEach { row -> ReviewGridRow(row.map { e -> @Composable { entry(e, true) } }) }
                else day.entries.forEach { entry(it, false) }
            }
        }
        MediaUploadFab({ upload("") }, Modifier.align(Alignment.End))
    }
    binning?.let { key ->
        DeleteForEveryoneDialog(DELETE_FOR_EVERYONE_DETAIL, onConfirm = { source.hide(key); binning = null }, onDismiss = { binning = null })
    }
    details?.let { clip ->
        ClipUnavailableDialog(clip, onDismiss = { details = null }, onRetry = { camera -> source.download(clip.key, camera); details = null })
    }
    move?.let { pending ->
        val view = folders?.view
        // Into a folder offered, or a new one made for it; out of the folder open.
        val moveTo = { target: String, create: List<LibraryOp> ->
            if (folders != null && view != null) folders.onOps(create + LibraryActions.move(view, open, pending.clips.mapNotNull(folders::ref), emptyList(), target))
            move = null; selection = null
        }
        ReviewSheet(t("Move to", "移到"), onDismiss = { move = null }) {
            pending.folders.forEach { id -> view?.folders?.get(id)?.let { f -> SheetRow(f.name, Icons.Rounded.Folder) { moveTo(id, emptyList()) } } }
            if (view != null) SheetRow(t("New folder", "新建文件夹"), Icons.Rounded.CreateNewFolder) {
                LibraryActions.newFolder(view, null, t("Folder", "文件夹"))?.let { create -> moveTo(create.id, listOf(create)) }
            }
        }
    }
    folderHold?.let { cell ->
        ReviewSheet(cell.name, onDismiss = { folderHold = null }) {
            SheetRow(t("Rename", "重命名"), Icons.Rounded.Edit) { folderHold = null; renaming = cell }
        }
    }
    renaming?.let { cell ->
        NameDialogOver(cell.name, onDismiss = { renaming = null },
            onSave = FolderRenameAction({ id, name -> folders?.onOps?.invoke(listOf(LibraryOp.FolderRename(LibraryWire.mintOpId(), id, name))); renaming = null }, cell))
    }
    holding?.let { project ->
        ReviewSheet(project.title, onDismiss = { holding = null }) {
            SheetRow(t("Rename", "重命名"), Icons.Rounded.Edit) { holding = null; onRenameComparison(project) }
            SheetRow(t("Delete", "删除"), Icons.Rounded.Delete) { holding = null; onDeleteComparison(project) }
        }
    }
}

private const val GRID_COLUMNS = 3

/** The review's entries by their local day, newest day first and newest first within it; entries of no known time last. */
internal fun reviewDays(entries: List<ReviewEntry>): List<ReviewDay> =
    entries.groupBy { clipDay(it.ms) }.entries
        .sortedWith(compareByDescending<Map.Entry<LocalDate?, List<ReviewEntry>>, LocalDate?>(nullsFirst()) { it.key })
        .map { (day, inDay) -> ReviewDay(day, inDay.sortedByDescending { it.ms ?: Long.MIN_VALUE }) }

/** A call's length as m:ss. */
private fun formatClockLength(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/** One row of the review's grid: [GRID_COLUMNS] equal cells, the missing ones left empty. */
@Composable
private fun ReviewGridRow(cells: List<@Composable () -> Unit>) {
    Row(Modifier.fillMaxWidth().padding(horizontal = Pose.gutter, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        cells.forEach { cell -> Box(Modifier.weight(1f)) { cell() } }
        repeat(GRID_COLUMNS - cells.size) { Spacer(Modifier.weight(1f)) }
    }
}

/** A clip as a grid tile: its thumbnail with its favourite star and its import ring, then its title line and its import state or length. */
@Composable
private fun ClipGridTile(clip: Clip, facts: TrainingRowFacts, onOpen: () -> Unit, onLongPress: () -> Unit, selected: Boolean? = null) {
    Column(Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongPress, onClick = onOpen)) {
        BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(Pose.cardRadius)).background(Pose.surface),
            contentAlignment = Alignment.Center) {
            Thumbnail(clip, maxWidth)
            if (facts.favorite) MediaStarBadge(Modifier.align(Alignment.TopStart).padding(3.dp))
            ImportRing(clip)
            if (selected == true) Icon(Icons.Rounded.CheckCircle, t("Selected", "已选"),
                Modifier.align(Alignment.TopEnd).padding(4.dp).size(24.dp), tint = Pose.primary)
        }
        Text(facts.title + (facts.clock?.let { " · $it" } ?: ""), color = Pose.textPrimary,
            style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        val importLine = rememberImportLine(clip.importing)
        val meta = if (clip.recording) "REC" else importLine ?: facts.duration
        if (meta != null) Text(importLine?.let { importChipStyled(it, Pose.textSecondary) } ?: androidx.compose.ui.text.AnnotatedString(meta),
            color = Pose.textSecondary, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/** A saved comparison's or a call's card: a tile with its glyph in the grid, else a row. */
@Composable
private fun ReviewCard(icon: ImageVector, title: String, detail: String?, tile: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    if (tile) {
        Column(Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = onClick)) {
            Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(Pose.cardRadius)).background(Pose.surface),
                contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(40.dp), tint = Pose.primary)
            }
            Text(title, color = Pose.textPrimary, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            detail?.let { Text(it, color = Pose.textSecondary, style = MaterialTheme.typography.labelSmall, maxLines = 1) }
        }
    } else {
        Row(
            Modifier.fillMaxWidth().heightIn(min = Pose.rowThumb).combinedClickable(onLongClick = onLongClick, onClick = onClick)
                .padding(horizontal = Pose.gutter, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(RowThumbWidth, RowThumbHeight).clip(RoundedCornerShape(8.dp)).background(Pose.surface),
                contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(28.dp), tint = Pose.primary) }
            Spacer(Modifier.width(14.dp))
            Text(title, Modifier.weight(1f), color = Pose.textPrimary, style = MaterialTheme.typography.titleMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            detail?.let { Text(it, color = Pose.textSecondary, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/**
 * The review's bar: in a folder, its name with the way back to all; Cue cards, Select (where the review has folders), and
 * with a selection Move, Copy and Done.
 */
@Composable
private fun ReviewBar(
    folder: String?, selected: Int?, selectable: Boolean, onCues: (() -> Unit)?,
    onAll: () -> Unit, onSelect: () -> Unit, onDone: () -> Unit, onMove: () -> Unit, onCopy: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = Pose.gutter), verticalAlignment = Alignment.CenterVertically) {
        if (folder != null) {
            TextButton(onAll) { Text(t("All", "全部")) }
            Text(folder, Modifier.weight(1f), color = Pose.textPrimary, style = MaterialTheme.typography.titleMedium, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        } else Spacer(Modifier.weight(1f))
        if (selected == null) {
            onCues?.let { TextButton(it) { Text(t("Cue cards", "提示卡")) } }
            if (selectable) TextButton(onSelect) { Text(t("Select", "选择")) }
        } else {
            Text(t("{n} selected", "已选 {n} 个", "n" to selected), color = Pose.textSecondary, style = MaterialTheme.typography.bodyMedium)
            TextButton(onMove, enabled = selected > 0) { Text(t("Move", "移动")) }
            TextButton(onCopy, enabled = selected > 0) { Text(t("Copy", "复制")) }
            TextButton(onDone) { Text(t("Done", "完成")) }
        }
    }
}

/** A review folder as a grid tile (its newest take's picture as the cover) or a row. */
@Composable
private fun ReviewFolderTile(cell: ReviewFolderCell, tile: Boolean, onOpen: () -> Unit, onHold: () -> Unit) {
    if (tile) FolderTile(cell.name, cell.count, onOpen, onHold, cover = { m ->
        folderCover(cell.cover, NoClipFrames)?.invoke(m.background(Pose.surface))
            ?: Box(m.background(Pose.surface), contentAlignment = Alignment.Center) { Icon(Icons.Rounded.Folder, null, Modifier.size(44.dp), tint = Pose.primary) }
    })
    else ReviewCard(Icons.Rounded.Folder, cell.name, folderCountText(cell.count), tile = false, onOpen, onHold)
}

/** Asks a new name for what is named [name]; Save hands it on while it is a name. */
@Composable
private fun NameDialogOver(name: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var draft by remember { mutableStateOf(name) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onSave(draft.trim()) }, enabled = LibraryWire.validName(draft.trim())) { Text(t("Save", "保存")) } },
        dismissButton = { TextButton(onDismiss) { Text(t("Cancel", "取消")) } },
        title = { Text(t("Rename folder", "重命名文件夹")) },
        text = { OutlinedTextField(draft, { draft = it }, singleLine = true) },
    )
}

/** A held entry's actions, over the review. */
@Composable
internal fun ReviewSheet(title: String, onDismiss: () -> Unit, rows: @Composable () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {}, text = {
        LibrarySheet(title, onDismiss = onDismiss) { rows() }
    })
}

/** Opens a saved comparison on the compare screen as a comparison from Talk opens: its sources under its titles; back returns home. */
internal fun openSavedComparison(workspace: PlayerWorkspaceState, project: SavedComparison) {
    workspace.comparisonGlue.received = project.id to project.descriptor
    workspace.savedComparisonTarget = project
    workspace.compareSources = savedComparisonSources(project.descriptor)
    workspace.playerCompare.backToPlayer = false
    workspace.screen = Screen.COMPARE
}

/**
 * The review's folders: the library's view of [channel] as [owner]'s account sees it, its ops queued to the library's
 * sync; a take is filed under its rider, else [owner]. Null without a library or a channel.
 */
@Composable
fun rememberReviewFolders(graph: AppGraph, channel: String?, owner: String): ReviewFolders? {
    val scope = rememberCoroutineScope()
    val library = remember(graph.existingMount()) { graph.library(false) }
    val view by remember(library, channel, owner) { if (library != null && channel != null) library.view(channel, graph.libraryAccountFlow(owner)) else flowOf(null) }
        .collectAsStateWithLifecycle(null)
    return remember(view) {
        view?.let { v -> ReviewFolders(v, onOps = { ops -> scope.launch { library?.enqueue(v.scope, ops) } }) { clip -> clip.riderId ?: owner } }
    }
}
