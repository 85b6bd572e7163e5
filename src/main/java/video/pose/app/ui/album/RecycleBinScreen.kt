/*
 * Shows the album's binned clips and the chat bin's items as one tappable list and applies
 * Restore, Delete or Empty to them. Clip rows and chat rows share a single selection, a list of
 * string ids. The act helper splits that selection into clip keys for the album source and entry
 * refs for the chat bin, then clears it. When chatBin is null, only the album side is acted on.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.album.AlbumClips
import video.pose.app.album.ClipKey
import video.pose.app.chat.ChatBinSource
import video.pose.app.chat.ChatBinState
import video.pose.app.chat.EntryRef
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.ScreenHeader
import video.pose.app.ui.t
import video.pose.app.ui.talk.ChatBinRow
import video.pose.app.ui.talk.TalkCheckCircle
import video.pose.app.ui.talk.binSelectionId
import video.pose.app.ui.theme.Pose

/**
 * The recycle bin (Screen.RECYCLE_BIN, opened from Settings): the album's hidden clips and the chat
 * bin's items in one selection, clips as "clip:SESSION:RUN" beside [binSelectionId]. Restore and
 * Delete act on the selection; Empty empties both bins.
 */
@Composable
fun RecycleBinScreen(source: AlbumClips, chatBin: ChatBinSource?, onBack: () -> Unit) {
    val clips by source.clips.collectAsStateWithLifecycle()
    // With no chatBin, a remembered flow holding a default ChatBinState is collected instead, so
    // the rest of the screen reads chat the same way in both cases.
    val chat by (chatBin?.state ?: remember { MutableStateFlow(ChatBinState()) }).collectAsStateWithLifecycle()
    LaunchedEffect(chatBin) { loadChatBin(chatBin) }
    DisposableEffect(chatBin) { ChatBinDisposable(chatBin) }
    val binned = clips.hiddenClips()
    var selected by remember { mutableStateOf(emptyList<String>()) }
    // Adds an id only when it is absent, so the list never holds duplicates. Tapping a selected
    // row removes its id.
    val toggle = { id: String -> selected = if (id in selected) selected - id else selected + id }
    fun act(onClips: (List<ClipKey>) -> Unit, onChat: (ChatBinSource, List<EntryRef>) -> Unit) {
        // The id format must match the one built for each row below, or selected clips are never
        // found. onClips runs only when at least one clip is selected.
        binned.filter { "clip:${it.key.sessionId}:${it.key.runId}" in selected }.map { it.key }.takeIf { it.isNotEmpty() }?.let(onClips)
        val refs = chat.items.filter { binSelectionId(it) in selected }.map { it.ref }
        // Chat refs are handed over only when some are selected and a chat bin exists.
        if (refs.isNotEmpty()) chatBin?.let { onChat(it, refs) }
        // The selection is cleared after both sides have run, so ids of restored or deleted items
        // do not linger.
        selected = emptyList()
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader(t("Recycle bin", "回收站"), onBack = onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = Pose.gutter), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton(t("Restore", "恢复"), { act({ keys -> keys.forEach(source::unhide) }, { bin, refs -> bin.restore(refs) }) },
                enabled = selected.isNotEmpty())
            GhostButton(t("Delete", "删除"), { act(source::deletePermanently, { bin, refs -> bin.purge(refs) }) },
                enabled = selected.isNotEmpty())
            // The selection is also cleared here, because after emptying, its ids no longer match
            // any row.
            GhostButton(t("Empty", "清空"), { source.emptyRecycleBin(); chatBin?.empty(); selected = emptyList() },
                enabled = binned.isNotEmpty() || chat.items.isNotEmpty())
        }
        if (binned.isEmpty() && chat.items.isEmpty()) {
            Caption(t("The recycle bin is empty", "回收站是空的"), Modifier.padding(Pose.gutter))
        }
        binned.forEach { clip ->
            val id = "clip:${clip.key.sessionId}:${clip.key.runId}"
            Row(
                Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable { toggle(id) }.padding(horizontal = Pose.gutter),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TalkCheckCircle(id in selected)
                Text(clip.title, style = MaterialTheme.typography.bodyLarge, color = Pose.textPrimary, maxLines = 1)
            }
        }
        // Both the tap and the long-press callbacks toggle the same id, so either gesture selects
        // a chat item.
        chat.items.forEach { item -> ChatBinRow(item, selecting = true, { toggle(binSelectionId(item)) }, { toggle(binSelectionId(item)) }, binSelectionId(item) in selected) }
    }
}
