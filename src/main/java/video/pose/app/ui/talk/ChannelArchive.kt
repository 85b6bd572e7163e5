package video.pose.app.ui.talk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.AppGraph
import video.pose.app.chat.ChatBinSource
import video.pose.app.chat.EntryRef
import video.pose.app.ui.t
import video.pose.app.ui.calls.CallEntryActions
import video.pose.app.ui.calls.LocalCallEntryActions
import video.pose.app.ui.theme.Pose

/**
 * Archived (read-only) channel surfaces: the [ChannelArchiveState] CompositionLocal, the
 * read-only strip and the record-disabled line.
 */

/** Stable testId of the archived-channel indicator strip ("Archived · Read-only" + the owner restore button). */
const val ChannelReadOnlyTag = "channelReadOnly"

/** Archive state for the selected channel; the default outside the channel-identity scope. */
val LocalChannelArchive = compositionLocalOf { ChannelArchiveState() }

/** Chat bin of the current talk; null when there is none. */
val LocalChatBin = compositionLocalOf<ChatBinSource?> { null }

/**
 * Archive state for the selected channel of [model]: archived with its id only when the selected
 * channel is archived, else the default state carrying [restore].
 */
fun channelArchiveOf(model: TalkModel, restore: (String) -> Unit = {}): ChannelArchiveState {
    // Only the first selected group counts; if it is not archived, the result is the default state
    // carrying [restore].
    val selected = model.groups.firstOrNull { it.selected }
        ?.takeIf { it.archived }
    return if (selected == null) ChannelArchiveState(restore = restore)
    else ChannelArchiveState(selected.id, true, restore)
}

/** Whether the selected channel is archived (composer disable + archived-channel surfaces). */
fun TalkModel.selectedArchived(): Boolean = groups.any { it.selected && it.archived }

/**
 * Provides the archive state, the call entry actions and the chat bin of the current talk to
 * [content]. Call entry actions exist only while the selected channel is not archived.
 */
@Composable
fun ChannelArchiveScope(graph: AppGraph, content: @Composable () -> Unit) {
    val chat by graph.chat.collectAsState()
    // The talk PoseRoot opens in this same composition, opened here first so its state is read from the start.
    val talk = remember(chat) { chat?.openTalk() }
    // Remembered placeholder so collectAsState always has a flow while there is no talk, and does
    // not restart on each recomposition.
    val empty = remember { MutableStateFlow(TalkModel(loading = true)) }
    val model by (talk?.model ?: empty).collectAsState()
    // Keyed on talk as well as groups so the restore lambda never keeps a talk that has been
    // replaced.
    val archive = remember(model.groups, talk) {
        // Restore clears the archived flag by calling archiveChannel with false.
        channelArchiveOf(model) { group -> talk?.actions?.archiveChannel(group, false) }
    }
    // Selected channel that is still live; deleting call entries targets it.
    val selectedId = model.groups.firstOrNull { it.selected }?.takeIf { !it.archived }?.id
    // Null while no live channel is selected, so call entry actions are never provided for an
    // archived channel.
    val callEntryActions = remember(selectedId, talk) {
        if (selectedId != null) {
            CallEntryActions(
                { ids: List<String> -> talk?.actions?.deleteEntries(ids.map { EntryRef.call(it) }, selectedId) },
                null,
            )
        } else {
            null
        }
    }
    // chatBin() is not remembered and is read again on every recomposition.
    CompositionLocalProvider(
        LocalChannelArchive provides archive,
        LocalCallEntryActions provides callEntryActions,
        LocalChatBin provides talk?.actions?.chatBin(),
        content = content,
    )
}

/**
 * Compact archived-channel indicator. When [own] is set and [onRestore] is given, the strip
 * carries a restore button.
 */
@Composable
fun ChannelReadOnlyStrip(own: Boolean, onRestore: (() -> Unit)?, modifier: Modifier = Modifier) {
    // Clip comes before background so the fill takes the rounded corners; padding is start-only so
    // the restore button's own touch area reaches the end edge.
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 40.dp).clip(RoundedCornerShape(12.dp))
            .background(Pose.surface).testTag(ChannelReadOnlyTag).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description because the text beside the icon carries the meaning.
        Icon(Icons.Rounded.Archive, null, Modifier.size(18.dp), tint = Pose.textSecondary)
        Spacer(Modifier.width(8.dp))
        // Weight pushes the restore button to the trailing edge.
        Text(
            t("Archived · Read-only", "已归档 · 只读"),
            Modifier.weight(1f), color = Pose.textSecondary,
            style = MaterialTheme.typography.labelLarge,
        )
        if (own && onRestore != null) {
            // The minimum height of 48dp keeps the touch target usable inside the 40dp strip.
            TextButton(
                onClick = onRestore,
                modifier = Modifier.sizeIn(minWidth = 56.dp, minHeight = 48.dp),
            ) { Text(t("Restore", "恢复"), color = Pose.softBlue) }
        }
    }
}

/** The record action's disabled reason on an archived channel. */
fun channelArchivedRecordLine(): String =
    t("Archived · Read-only. Switch channels to record.", "已归档 · 只读，切换频道后再录制。")
