/*
 * Turns chat-bin items (messages and calls) into row text and shows them as a selectable lazy
 * list, and gives a settings screen a live item count. binTitle and binWhen build each row's
 * strings, and binSelectionId gives one string that serves as both the list key and the selection
 * test. ChatBinRows hands each ChatBinRow callbacks bound to its own item. settingsChatBinCount
 * loads the bin while its flag is true and releases it when the flag turns false or the composable
 * leaves composition.
 */
package video.pose.app.ui.talk

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import java.text.DateFormat
import java.util.Date

import video.pose.app.chat.BinItem
import video.pose.app.chat.ChatEnvelope
import video.pose.app.ui.t
import video.pose.app.ui.calls.callKind
import video.pose.app.ui.theme.Pose

/** Human title for a chat-bin row. Picks the most specific label the data supports. */
fun binTitle(item: BinItem): String {
    // For calls, callKind receives true only when initialMode is exactly "video", and the minutes
    // fill the {n} slot.
    return when (item) {
        is BinItem.Call -> t("{kind} · {n} min", "{kind} · {n} 分钟", "kind" to callKind(item.initialMode == "video"), "n" to item.minutes)
        is BinItem.Message -> {
            // A decode failure or blank decoded text both become null, so a "text" row falls back
            // to the generic label. The decode runs for every message kind, even kinds that never
            // use the text.
            val text = item.envelope?.let { runCatching { ChatEnvelope.decodeEnvelope(it).text }.getOrNull() }?.trim()?.takeIf { it.isNotEmpty() }
            when (item.kind) {
                "text" -> text?.take(60) ?: t("Message", "消息")
                "voice" -> t("Voice message", "语音消息")
                "run" -> t("Recording", "录像")
                "watch" -> t("Watch together", "一起看")
                "picture" -> t("Picture", "图片")
                "file" -> item.envelope?.let {
                    // The file kind decodes the envelope again, and a failure, a missing file or a
                    // missing name all end in the "File" label.
                    val payload = runCatching { ChatEnvelope.decodeEnvelope(it) }
                    payload.getOrNull()?.file?.name
                } ?: t("File", "文件")
                "comparison" -> t("Comparison", "对比")
                "link" -> t("Link", "链接")
                else -> t("Message", "消息")
            }
        }
    }
}

/** Timestamp label for a chat-bin row. */
fun binWhen(item: BinItem): String {
    val mills = when (item) {
        is BinItem.Message -> item.sentAt
        is BinItem.Call -> item.createdAt
    }
    // A short date and short time in the default locale, with a new formatter built on every call.
    val formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    return formatter.format(Date(mills))
}

/** Id used for selection toggling and LazyColumn keys. */
fun binSelectionId(item: BinItem): String = "chat:${item.ref.type}:${item.id}"

/** Lazy list of chat-bin rows, keyed by [binSelectionId]. */
@Composable
fun ChatBinRows(
    rows: List<BinItem>,
    selecting: Boolean,
    selectedIds: List<String>,
    onTap: (BinItem) -> Unit,
    onLong: (BinItem) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(modifier) {
        // Keys must be unique across rows, so two items with the same ref type and id would clash
        // here.
        items(rows, key = { binSelectionId(it) }) { item ->
            ChatBinRow(
                item = item,
                selecting = selecting,
                onLong = { onLong(item) },
                onTap = { onTap(item) },
                selected = binSelectionId(item) in selectedIds
            )
        }
    }
}

/** One chat-bin row: its title and time, with a check circle while [selecting]. */
@Composable
fun ChatBinRow(item: BinItem, selecting: Boolean, onLong: () -> Unit, onTap: () -> Unit, selected: Boolean) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).combinedClickable(onClick = onTap, onLongClick = onLong)
            .padding(horizontal = Pose.gutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check circle sits before the text and appears only in selection mode.
        if (selecting) TalkCheckCircle(selected)
        // A weight of 1 lets the text take the remaining width, which the title's ellipsis needs.
        Column(Modifier.weight(1f)) {
            Text(binTitle(item), style = MaterialTheme.typography.bodyLarge, color = Pose.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(binWhen(item), style = MaterialTheme.typography.bodySmall, color = Pose.textSecondary)
        }
    }
}

/**
 * Loads the chat bin while [open] is true and releases it otherwise; returns the number of
 * items currently in the bin, or 0 when no bin is provided.
 */
@Composable
fun settingsChatBinCount(open: Boolean): Int {
    val source = LocalChatBin.current ?: return 0
    val state by source.state.collectAsState()
    // This effect restarts whenever open flips: true calls load and false calls release.
    LaunchedEffect(source, open) { if (open) source.load() else source.release() }
    // This also releases when the source changes or the caller leaves composition, so a closed
    // screen never keeps the bin loaded.
    DisposableEffect(source) { onDispose { source.release() } }
    // The count follows the collected state, so it is whatever the state holds before load
    // finishes.
    return state.items.size
}
