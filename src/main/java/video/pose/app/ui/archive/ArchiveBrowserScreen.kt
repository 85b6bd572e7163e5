/*
 * Renders a browser for imported backups in Compose. While no namespace is selected it lists the
 * imported namespaces with their capture time and entry count. Once one is chosen it shows a
 * scrollable row of section tabs, a search field, a status notice and the list for the current
 * section. Data comes in only through ArchiveBrowserState, and user actions go out through the
 * callbacks or ArchiveBrowserActions. The Review and Demos lists share one compare selection
 * matched by ref key, and the compare action appears only when two to four refs are picked.
 */
package video.pose.app.ui.archive

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import video.pose.app.album.archive.ArchiveMediaRef
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Browses one imported backup: a namespace picker until one is selected,
 * then the sections of the selected namespace.
 */
@Composable
fun ArchiveBrowserScreen(
    state: ArchiveBrowserState,
    actions: ArchiveBrowserActions,
    onSelectNamespace: (String) -> Unit,
    onSection: (ArchiveSection) -> Unit,
    onSearch: (String) -> Unit,
    onToggleCompare: (ArchiveMediaRef) -> Unit,
    onCompare: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier.fillMaxSize(), color = Pose.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = t("Imported backup", "导入的备份"),
                style = MaterialTheme.typography.titleMedium,
                color = Pose.textPrimary,
                modifier = Modifier.padding(vertical = 12.dp),
            )

            // Only selected decides which view is shown; section, search and status are not read
            // until a namespace is selected.
            if (state.selected == null) {
                NamespacePicker(state, onSelectNamespace)
            } else {
                SectionContent(state, actions, onSection, onSearch, onToggleCompare, onCompare)
            }
        }
    }
}

@Composable
private fun NamespacePicker(state: ArchiveBrowserState, onSelect: (String) -> Unit) {
    // When the list is empty, a non-null message replaces the default empty text, and the early
    // return skips the list entirely.
    if (state.namespaces.isEmpty()) {
        Notice(
            state.message
                ?: t("Nothing has been imported yet.", "尚未导入任何备份。"),
        )
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Namespace values must be unique within the list, because Compose rejects duplicate item
        // keys in a lazy list.
        items(state.namespaces, key = { it.namespace }) { ns ->
            TextButton(
                onClick = { onSelect(ns.namespace) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = formatArchiveStamp(ns.capturedAtMs),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Pose.textPrimary,
                    )
                    // A backup saved without its media still lists its entries; only playback is missing.
                    val note = t("backup · {n} items", "备份 · {n} 项", "n" to ns.entries) +
                        if (ns.mediaIncluded) "" else " · " + t("media not included", "未含媒体")
                    // The media note is appended only when mediaIncluded is false, so a backup
                    // that includes its media shows just the item count.
                    Text(text = note, style = MaterialTheme.typography.labelMedium, color = Pose.textSecondary)
                }
            }
        }
    }
}

@Composable
private fun SectionContent(
    state: ArchiveBrowserState,
    actions: ArchiveBrowserActions,
    onSection: (ArchiveSection) -> Unit,
    onSearch: (String) -> Unit,
    onToggleCompare: (ArchiveMediaRef) -> Unit,
    onCompare: () -> Unit,
) {
    // The tab row scrolls horizontally so all four section buttons stay reachable on a narrow
    // screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tabs follow the enum's declaration order. The current section is marked only by colour,
        // and a tap just reports the section; nothing changes here until new state arrives.
        ArchiveSection.entries.forEach { section ->
            TextButton(
                onClick = { onSection(section) },
                modifier = Modifier.heightIn(min = 56.dp),
            ) {
                Text(
                    text = sectionLabel(section),
                    color = if (section == state.section) Pose.primary else Pose.textSecondary,
                )
            }
        }
    }

    // The search field is shown for every status, including while loading or after a failure.
    SearchField(state.search, onSearch)

    // LOADING always uses its fixed text, while MISSING and CORRUPT prefer state.message when it
    // is set. Any other status shows nothing at this step.
    when (state.status) {
        ArchiveStatus.LOADING -> Notice(t("Reading the backup…", "正在读取备份…"))
        ArchiveStatus.MISSING -> Notice(
            state.message ?: t("This backup is no longer present.", "该备份已不存在。"),
        )
        ArchiveStatus.CORRUPT -> Notice(
            state.message ?: t("The backup content could not be read.", "无法读取备份内容。"),
        )
        else -> Unit
    }
    // In READY a message does not replace the list; it appears as an extra notice above it.
    if (state.status == ArchiveStatus.READY && state.message != null) {
        Notice(state.message)
    }

    // Lists render only in READY, so any other status stops after its notice.
    if (state.status != ArchiveStatus.READY) return

    when (state.section) {
        ArchiveSection.REVIEW -> ReviewList(state, actions, onToggleCompare, onCompare)
        ArchiveSection.TALK -> TalkList(state, actions)
        ArchiveSection.DEMOS -> DemoList(state, actions, onToggleCompare, onCompare)
        // Drafts are filtered here and passed as a plain list, while the other lists read their
        // rows from the state themselves.
        ArchiveSection.DRAFTS -> DraftList(state.visibleDrafts(), actions)
    }
}

@Composable
private fun CompareBar(state: ArchiveBrowserState, onCompare: () -> Unit) {
    val n = state.compareSelected.size
    // The bar is hidden outside two to four picks: with 1 or 5 refs selected, no compare button
    // appears.
    if (n in 2..4) {
        TextButton(onClick = onCompare, modifier = Modifier.heightIn(min = 56.dp)) {
            Text(t("Compare selected ({n})", "对比所选（{n}）", "n" to state.compareSelected.size))
        }
    }
}

@Composable
internal fun CompareToggle(selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // A disabled toggle is not drawn at all, rather than shown greyed out.
    if (!enabled) return
    TextButton(onClick = onClick, modifier = Modifier.heightIn(min = 56.dp)) {
        Text(
            if (selected) t("Selected", "已选") else t("Compare", "对比"),
        )
    }
}

@Composable
private fun ReviewList(
    state: ArchiveBrowserState,
    actions: ArchiveBrowserActions,
    onToggleCompare: (ArchiveMediaRef) -> Unit,
    onCompare: () -> Unit,
) {
    // The empty check runs before the compare bar, so an empty section shows neither the bar nor a
    // list.
    val decoded = state.visibleClips()
    if (decoded.isEmpty()) {
        Notice(t("No recordings in this backup.", "此备份中没有录像。"))
        return
    }
    CompareBar(state, onCompare)
    // The selected keys are collected into a set once per composition, so each row's toggle state
    // is a single hash lookup.
    val selectedKeys = state.compareSelected.mapTo(HashSet()) { it.key }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Rows are keyed by entryId, which must be unique among the visible clips.
        items(decoded, key = { it.entryId }) { clip ->
            val ref = clip.compareRef
            // A clip counts as having media if at least one of its angles has media.
            val hasMedia = clip.angles.any { it.hasMedia }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(enabled = clip.angles.isNotEmpty()) { actions.openClip(clip.angles.map { it.ref }) }
                    .padding(vertical = 6.dp),
            ) {
                // The warning also appears for a clip with no angles at all, because any() is
                // false on an empty list.
                if (!hasMedia) MissingRow(t("Source backup unavailable.", "源备份不可用。"))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(clip.title, style = MaterialTheme.typography.bodyMedium, color = Pose.textPrimary)
                    // Selection is matched by ref key, not by object identity.
                    CompareToggle(ref?.key in selectedKeys, hasMedia && ref != null) {
                        // The toggle is enabled only when ref is non-null, so this let always runs
                        // when the toggle is tapped; it also gives the callback a non-null ref.
                        ref?.let { onToggleCompare(it) }
                    }
                }
                clip.note?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = Pose.textSecondary) }
                clip.durationMs?.let {
                    Text(formatArchiveDuration(it), style = MaterialTheme.typography.labelMedium, color = Pose.textSecondary)
                }
                // Each mark that has a note gets its own voice button; marks without a note are
                // skipped.
                clip.marks.filter { it.note != null }.forEach { mark ->
                    TextButton(onClick = { actions.playMarkNote(mark) }, modifier = Modifier.heightIn(min = 56.dp)) {
                        Text(t("Voice note (mark)", "语音备注（标记）"))
                    }
                }
            }
        }
    }
}

@Composable
private fun TalkList(state: ArchiveBrowserState, actions: ArchiveBrowserActions) {
    val rows = state.visibleTalk()
    if (rows.isEmpty()) {
        Notice(t("No messages in this backup.", "此备份中没有消息。"))
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(rows, key = { it.entryId }) { row ->
            val body = row.row?.text ?: row.transcriptText
            if (body != null) {
                Text(
                    text = body,
                    color = Pose.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                )
            } else if (row.voiceChunks.isNotEmpty()) {
                TextButton(onClick = { actions.playArchivedVoice(row) }, modifier = Modifier.heightIn(min = 56.dp)) {
                    Text(t("Voice note (Talk)", "语音消息（聊天）"))
                }
            } else {
                MissingRow(t("Unreadable text.", "无法读取的文本。"))
            }
            // Attachment buttons appear after whichever body branch was taken, one per attachment
            // ref.
            row.attachments.forEach { ref ->
                TextButton(onClick = { actions.openAttachment(ref) }, modifier = Modifier.heightIn(min = 56.dp)) {
                    Text(t("Open picture", "打开图片"))
                }
            }
            // The sent time is shown only when the row object exists, even if the body came from
            // the transcript.
            row.row?.let {
                Text(formatArchiveStamp(it.sentAtMs), style = MaterialTheme.typography.labelMedium, color = Pose.textSecondary)
            }
        }
    }
}

@Composable
private fun DemoList(
    state: ArchiveBrowserState,
    actions: ArchiveBrowserActions,
    onToggleCompare: (ArchiveMediaRef) -> Unit,
    onCompare: () -> Unit,
) {
    val rows = state.visibleDemos()
    if (rows.isEmpty()) {
        Notice(t("No clips in this backup.", "此备份中没有片段。"))
        return
    }
    CompareBar(state, onCompare)
    val selectedKeys = state.compareSelected.mapTo(HashSet()) { it.key }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(rows, key = { it.entryId }) { row ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(enabled = row.hasMedia) { actions.openDemo(row.ref) }
                    .padding(vertical = 6.dp),
            ) {
                if (!row.hasMedia) MissingRow(t("Source backup unavailable.", "源备份不可用。"))
                // The toggle stays hidden unless the demo has media.
                if (row.hasMedia) {
                    // The enabled flag is always true here, because the surrounding check already
                    // requires media.
                    CompareToggle(row.ref.key in selectedKeys, true) { onToggleCompare(row.ref) }
                }
                Text(row.title, style = MaterialTheme.typography.bodyMedium, color = Pose.textPrimary)
                Text(
                    listOfNotNull(row.category, row.uploader).joinToString(" · "),
                    style = MaterialTheme.typography.labelMedium,
                    color = Pose.textSecondary,
                )
            }
        }
    }
}

@Composable
private fun DraftList(rows: List<ArchiveDraftRow>, actions: ArchiveBrowserActions) {
    if (rows.isEmpty()) {
        Notice(t("No recovered drafts.", "没有可恢复的草稿。"))
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(rows, key = { it.entryId }) { row ->
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                // The kind label uses the warning colour, so every draft row is flagged as
                // something unfinished or pending.
                Text(
                    text = draftKindLabel(row.kind),
                    color = Pose.warning,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(row.title, color = Pose.textPrimary, style = MaterialTheme.typography.bodyMedium)
                row.detail?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = Pose.textSecondary) }
                row.createdAtMs?.let {
                    Text(formatArchiveStamp(it), style = MaterialTheme.typography.labelMedium, color = Pose.textSecondary)
                }
                // Only a text draft can be carried back into the Talk composer.
                if (row.kind == ArchiveDraftKind.TEXT) {
                    TextButton(onClick = { actions.copyPendingTextToDraft(row) }, modifier = Modifier.heightIn(min = 56.dp)) {
                        Text(t("Copy to draft", "复制到草稿"))
                    }
                }
            }
        }
    }
}

/** A row's media that this phone can't show, with the reason. */
@Composable
private fun MissingRow(text: String) {
    Text(text = text, color = Pose.warning, style = MaterialTheme.typography.labelMedium)
}

@Composable
internal fun Notice(text: String) {
    Text(
        text = text,
        color = Pose.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(vertical = 8.dp),
    )
}

@Composable
private fun SearchField(value: String, onSearch: (String) -> Unit) {
    // The field never holds its own text; each keystroke goes to onSearch, and the field shows
    // whatever value comes back.
    BasicTextField(
        value = value,
        onValueChange = onSearch,
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(vertical = 12.dp),
        decorationBox = { inner ->
            if (value.isEmpty()) {
                // The placeholder shows only while the value is empty. It is composed before
                // inner(), so the cursor and text are drawn over it.
                Text(
                    text = t("Search", "搜索"),
                    color = Pose.textSecondary,
                )
            }
            inner()
        },
    )
}

/**
 * This is a when expression over the enum, so a new section must get a label here before the code
 * compiles.
 */
private fun sectionLabel(section: ArchiveSection): String = when (section) {
    ArchiveSection.REVIEW -> t("Review", "回看")
    ArchiveSection.TALK -> t("Chat", "聊天")
    ArchiveSection.DEMOS -> t("Demos", "示范")
    ArchiveSection.DRAFTS -> t("Drafts", "草稿")
}

/**
 * Like sectionLabel, this must cover every draft kind, so adding a kind requires a label here.
 */
internal fun draftKindLabel(kind: ArchiveDraftKind): String = when (kind) {
    ArchiveDraftKind.TEXT -> t("Recovered draft · text", "已恢复草稿 · 文字")
    ArchiveDraftKind.VOICE -> t("Pending voice · group message", "待发语音 · 群消息")
    ArchiveDraftKind.VOICEOVER -> t("Unfinished voice-over", "未完成的讲解")
    ArchiveDraftKind.IMPORT -> t("Unfinished import", "未完成的导入")
    ArchiveDraftKind.DEMO -> t("Unfinished Demo upload", "未完成的示范上传")
}

/**
 * A new formatter is built on each call because SimpleDateFormat is not thread-safe. It uses the
 * device's default locale and time zone.
 */
fun formatArchiveStamp(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ms))

fun formatArchiveDuration(ms: Long): String {
    // Integer division drops the leftover milliseconds: 125,900 ms becomes 125 s and prints
    // "2:05". A negative input prints "0:00", and minutes are not rolled into hours, so 3,600,000
    // ms prints "60:00".
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
