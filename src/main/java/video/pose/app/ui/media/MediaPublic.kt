/*
 * Draws the public media cell that sits among library folders, as a grid tile or a list row, plus
 * its long-press action sheet, the confirm dialog for public uploads and copies, an upload button
 * and an empty-list hint. The cell's data and callbacks arrive as a MediaPublic through
 * LocalMediaPublic, so PublicCell, PublicCellTile and PublicCellRow draw nothing unless an
 * ancestor provides one. PublicCell owns the sheet's open flag and reads the runs on the clipboard
 * from LibraryClipboard. PublicTile and PublicRow only draw and pass clicks on. PublicHintDialog
 * follows the pending request of a PublicHint, which rememberPublicHint keeps per Context.
 */
package video.pose.app.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import video.pose.app.album.Clip
import video.pose.app.album.library.LibraryView
import video.pose.app.ui.library.ClipboardRun
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.library.FolderTile
import video.pose.app.ui.library.LibraryClipboard
import video.pose.app.ui.library.LibrarySheet
import video.pose.app.ui.library.SheetRow
import video.pose.app.ui.library.folderCountText
import video.pose.app.ui.t

// The public (demo) tab's library view and its callbacks.
internal class MediaPublic(
    val view: LibraryView,
    val count: Int?,
    val cover: (@Composable (Modifier) -> Unit)?,
    val onOpen: () -> Unit,
    val onCloseRoot: () -> Unit,
    val onSearch: () -> Unit,
    val pasteRuns: (List<ClipboardRun>) -> Unit,
    // Channel→public copy.
    val copyToPublic: (List<Clip>, String) -> Unit,
    val hint: PublicHint,
)

// The public cell: a folder-like tile or row for public media, read through LocalMediaPublic.

// Sentinel key for the public cell.
internal const val PUBLIC_CELL = "\u0000public"

/**
 * The default is null, which makes the cell composables below return without drawing anything.
 */
internal val LocalMediaPublic = compositionLocalOf<MediaPublic?> { null }

// The public cell as a grid tile: a FolderTile with the globe cover.
@Composable
internal fun PublicTile(
    media: MediaPublic,
    dimmed: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Dimming both disables the tile and swaps the cover for the grey globe. A null media.cover
    // gives the primary-tinted globe instead.
    FolderTile(
        title = t("Public", "公众媒体"),
        count = media.count,
        onClick = onClick,
        onLongClick = onLongClick,
        // While dimmed the cover is dropped in favour of the plain globe.
        cover = { c ->
            PublicCover(if (dimmed) null else media.cover, c, dimmed = dimmed)
        },
        disabled = dimmed,
    )
}

// The cover filling the tile with a small globe chip at the top-start corner, else a large globe.
@Composable
private fun PublicCover(cover: (@Composable (Modifier) -> Unit)?, modifier: Modifier, dimmed: Boolean = false) {
    // Center alignment only affects the large globe. The chip places itself with align(TopStart).
    Box(modifier, contentAlignment = Alignment.Center) {
        if (cover != null) {
            // The cover is composed first, so the chip composed after it is drawn on top.
            cover(Modifier.fillMaxSize())
            // Modifier order matters here: a 6dp margin from the corner, then a 24dp box clipped
            // to a circle before the fill and the ring, then 4dp inner padding, which leaves a
            // glyph of 24 - 2×4 = 16dp.
            Icon(
                Icons.Rounded.Public, contentDescription = null, tint = Pose.onVideo,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(Pose.videoChip)
                    .border(1.5.dp, Pose.videoChipEdge, CircleShape)
                    .padding(4.dp),
            )
        } else {
            // This branch is reached when there is no cover or when the tile is dimmed, and only
            // the tint tells the two apart.
            Icon(
                Icons.Rounded.Public, contentDescription = null,
                tint = if (dimmed) Pose.textDisabled else Pose.primary, modifier = Modifier.size(48.dp),
            )
        }
    }
}

// The public cell as a full-width list row: globe icon, title, count, chevron.
@Composable
internal fun PublicRow(media: MediaPublic, dimmed: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    val title = t("Public", "公众媒体")
    // This may be null. Then no count text is shown and the spoken label is the title alone.
    val n = folderCountText(media.count)
    // The 48dp minimum keeps the row a full touch target. The padding comes after the click
    // modifier, so the gutters are clickable too.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .combinedClickable(role = Role.Button, onClick = onClick, onLongClick = onLongClick)
            .semantics {
                // Both icons have no description, so this single label gives screen readers the
                // title and the count together through the Folder template.
                contentDescription = if (n != null) t("Folder {name}, {n}", "文件夹 {name}，{n}", "name" to title, "n" to n)
                    else title
            }
            .padding(horizontal = Pose.gutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dimming greys every part of the row, including the icons, not just the text.
        Icon(Icons.Rounded.Public, null, tint = if (dimmed) Pose.textDisabled else Pose.primary, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) takes the remaining width, so the count and the chevron stay at the end and a
        // long title ellipsizes on one line.
        Text(
            title, Modifier.weight(1f),
            color = if (dimmed) Pose.textDisabled else Pose.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (n != null) {
            // "tnum" asks for tabular digits, so counts with different values keep figures of
            // equal width.
            Text(
                n, color = if (dimmed) Pose.textDisabled else Pose.textSecondary,
                style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
            )
        }
        Icon(Icons.Rounded.ChevronRight, null, tint = if (dimmed) Pose.textDisabled else Pose.textSecondary)
    }
}

// Action sheet for the public cell: paste (only when pasteCount > 0), then open.
@Composable
internal fun PublicTileSheet(pasteCount: Int, onPaste: () -> Unit, onOpen: () -> Unit, onDismiss: () -> Unit) {
    // Each row calls onDismiss before its action, so the sheet closes before the paste or open
    // runs.
    LibrarySheet(t("Public", "公众媒体"), onDismiss = onDismiss) {
        // With a pasteCount of 0 only Open is offered. With 3, this row shows the Paste label with
        // 3 filled in.
        if (pasteCount > 0) SheetRow(t("Paste ({pasteCount})", "粘贴 ({pasteCount})", "pasteCount" to pasteCount), Icons.Rounded.ContentPaste, { onDismiss(); onPaste() })
        SheetRow(t("Open", "打开"), Icons.Rounded.FolderOpen, { onDismiss(); onOpen() })
    }
}

// Upload button as an extended FAB.
@Composable
internal fun MediaUploadFab(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The 16dp padding is chained after the caller's modifier, which adds space around the button
    // wherever the caller places it.
    ExtendedFloatingActionButton(
        onClick = onClick,
        text = { Text(t("Upload", "上传")) },
        icon = { Icon(Icons.Rounded.Upload, contentDescription = null) },
        containerColor = Pose.primary, contentColor = Pose.onPrimary,
        modifier = modifier.padding(16.dp),
    )
}

// Small centered two-line hint shown when there are no runs.
@Composable
internal fun MediaEmptyLine(modifier: Modifier = Modifier) {
    // The box fills the width so that TopCenter can center the text column, with 24dp of padding
    // above it.
    Box(modifier.fillMaxWidth().padding(start = Pose.gutter, top = 24.dp, end = Pose.gutter), contentAlignment = Alignment.TopCenter) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                t("No runs yet", "还没有录像"),
                color = Pose.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                t("Press REC on Record, or upload", "在「录制」按 REC，或上传"),
                color = Pose.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// Remembers a PublicHint bound to the current Context.
@Composable
internal fun rememberPublicHint(): PublicHint {
    val context = LocalContext.current
    // Keyed on the context, so the same PublicHint survives recomposition and a new one is made
    // only when the Context changes.
    return remember(context) { PublicHint(context) }
}

// Confirms an upload or copy to public media; shows nothing while no request is pending.
@Composable
internal fun PublicHintDialog(hint: PublicHint) {
    // Returns without composing anything while no request is pending. Otherwise it takes the
    // request's first component as its kind.
    val (pending) = hint.pending ?: return
    // Any kind other than UPLOAD is worded as a copy in the buttons, title and text.
    val upload = pending == PublicHintKind.UPLOAD
    // Tapping outside the dialog or pressing back calls cancel, the same as the Cancel button.
    AlertDialog(
        onDismissRequest = hint::cancel,
        confirmButton = {
            TextButton(
                onClick = hint::confirm,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(if (upload) t("Upload", "上传") else t("Copy", "复制"), fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = hint::cancel, modifier = Modifier.heightIn(min = 48.dp)) { Text(t("Cancel", "取消")) } },
        icon = { Icon(Icons.Rounded.Public, contentDescription = null) },
        title = { Text(if (upload) t("Upload to Public?", "上传到公众媒体？") else t("Copy to Public?", "复制到公众媒体？")) },
        text = {
            Text(
                if (upload) t("Everyone can see it.", "所有人都能看到。")
                else t(
                    "Everyone can see this video. The original stays in this channel.",
                    "所有人都能看到这段视频。原视频留在本频道。",
                ),
            )
        },
    )
}

// The public cell bound to LocalMediaPublic; renders nothing when it isn't provided.

@Composable
internal fun PublicCellTile(dimmed: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Without a provided MediaPublic, the tile is skipped entirely.
    val m = LocalMediaPublic.current ?: return
    PublicTile(m, dimmed, onClick, onLongClick)
}

@Composable
internal fun PublicCellRow(dimmed: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    val m = LocalMediaPublic.current ?: return
    PublicRow(m, dimmed, onClick, onLongClick)
}

// The public cell (a grid tile, else a row) whose long press opens its sheet: the clipboard's runs pasted to public (asked
// first), or open.
@Composable
internal fun PublicCell(dimmed: Boolean, onClick: () -> Unit, grid: Boolean = false) {
    // Returning here also skips the sheet state, so nothing is remembered while no MediaPublic is
    // provided.
    val m = LocalMediaPublic.current ?: return
    // The flag is local to this cell. A long press on either form sets it, and the dialog's or
    // sheet's dismiss clears it.
    var sheet by remember { mutableStateOf(false) }
    // Null clipboard content reads as an empty list, which hides the Paste row. Lifecycle-aware
    // collection stops updates while the lifecycle is below STARTED.
    val runs = LibraryClipboard.content.collectAsStateWithLifecycle().value?.runs.orEmpty()
    if (grid) PublicCellTile(dimmed, onClick, onLongClick = { sheet = true }) else PublicCellRow(dimmed, onClick, onLongClick = { sheet = true })
    // The sheet is hosted as the dialog's text with an empty confirm button, so only its rows act.
    // Open reuses onClick, so it behaves like a plain tap.
    if (sheet) AlertDialog(onDismissRequest = { sheet = false }, confirmButton = {}, text = {
        PublicTileSheet(runs.size, onPaste = { m.pasteRuns(runs) }, onOpen = onClick, onDismiss = { sheet = false })
    })
}
