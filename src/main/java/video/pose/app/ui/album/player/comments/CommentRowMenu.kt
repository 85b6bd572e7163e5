/*
 * Builds a comment row and the dialogs it opens. rowMenuEntries picks which menu entries a
 * RowMenuSpec offers, rowMenuEnabled decides which of them can be tapped, and rowMenuLabel names
 * them; CommentRowMenu joins all three into one dialog. A pick only calls onEntry and does not
 * close the dialog, so closing it is up to the caller. CommentItemRow draws a row from its item
 * and callbacks, and each null callback removes its control.
 */
package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** The entries [spec] offers, in [RowMenuEntry]'s display order. */
fun rowMenuEntries(spec: RowMenuSpec): List<RowMenuEntry> = RowMenuEntry.entries.filter {
    // The when covers the whole enum, so a new entry does not compile until it is given a rule
    // here.
    when (it) {
        RowMenuEntry.REPLY -> spec.reply
        RowMenuEntry.COPY -> spec.copy
        RowMenuEntry.EDIT -> spec.edit
        // Move shows whenever a check exists, whether the result is Ok or Refused; rowMenuSpec
        // leaves it null when there is no current moment.
        RowMenuEntry.MOVE -> spec.move != null
        RowMenuEntry.RETRANSCRIBE -> spec.retranscribe
        RowMenuEntry.DELETE -> spec.delete
    }
}

/** A move shows while refused (so the author learns why) but runs only when the check passes. */
fun rowMenuEnabled(entry: RowMenuEntry, spec: RowMenuSpec): Boolean =
    entry != RowMenuEntry.MOVE || spec.move == MoveCheck.Ok

/**
 * Each label is given in English and Chinese; [t] chooses between them.
 */
fun rowMenuLabel(entry: RowMenuEntry): String = when (entry) {
    RowMenuEntry.REPLY -> t("Reply", "回复")
    RowMenuEntry.COPY -> t("Copy", "复制")
    RowMenuEntry.EDIT -> t("Edit", "编辑")
    RowMenuEntry.MOVE -> t("Move here", "移到此处")
    RowMenuEntry.RETRANSCRIBE -> t("Transcribe again", "重新转写")
    RowMenuEntry.DELETE -> t("Delete", "删除")
}

/** A comment row's overflow menu: one button per entry [spec] offers. */
@Composable
fun CommentRowMenu(spec: RowMenuSpec, onEntry: (RowMenuEntry) -> Unit, onDismiss: () -> Unit) {
    // The empty confirm button means every action is one of the entry buttons; Cancel and an
    // outside tap both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("Cancel", "取消")) } },
        text = {
            Column {
                // Entries keep enum order, so, for example, Reply always comes before Delete.
                rowMenuEntries(spec).forEach { entry ->
                    val label = if (entry == RowMenuEntry.MOVE) {
                        // With an angle name such as "Side", this reads "Move here (Side)"; with
                        // no name it falls back to the plain label.
                        spec.moveAngleName?.let { t("Move here ({angle})", "移到此处（{angle}）", "angle" to it) } ?: rowMenuLabel(entry)
                    } else rowMenuLabel(entry)
                    // A refused move is listed but disabled, so it explains itself without
                    // running.
                    TextButton({ onEntry(entry) }, Modifier.fillMaxWidth(), enabled = rowMenuEnabled(entry, spec)) { Text(label) }
                }
            }
        },
    )
}

/** Asks before a comment is deleted; only the confirm button deletes. */
@Composable
fun DeleteCommentDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Dismissing or tapping Cancel leaves the comment untouched.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("Delete this comment?", "删除这条评论？")) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(t("Delete", "删除")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("Cancel", "取消")) } },
    )
}

/** Edits a comment's text, opened on [original]; Save hands back the new text. */
@Composable
fun EditCommentDialog(original: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // Keyed on original, so if a different original arrives while the dialog is open, the draft
    // resets and typed text is lost.
    var text by remember(original) { mutableStateOf(original) }
    // Save needs non-blank text whose trimmed form differs from the original; for example, with
    // original "hi", typing "hi " trims back to "hi" and keeps Save disabled. onSave receives the
    // trimmed text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("Edit comment", "编辑评论")) },
        text = { OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth()) },
        confirmButton = {
            TextButton({ onSave(text.trim()) }, enabled = text.isNotBlank() && text.trim() != original) { Text(t("Save", "保存")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("Cancel", "取消")) } },
    )
}

/** The space below the last comment row. */
@Composable
internal fun ListEndFooter() = Spacer(Modifier.height(Pose.gutter))

/**
 * One comment row: author, age and anchor time, the text or a reply quote above it, its frame
 * chip, and the actions the list hands in (null ones don't show).
 */
@Composable
internal fun CommentItemRow(
    item: CommentItem,
    age: String,
    highlighted: Boolean,
    picture: ImageBitmap?,
    playState: CommentPlayState,
    a11yActions: List<Pair<String, () -> Unit>>,
    onSeek: (() -> Unit)?,
    onPlay: () -> Unit,
    onMore: (() -> Unit)?,
    onToggleExpand: () -> Unit,
    expanded: Boolean,
    onReplyHere: (() -> Unit)?,
    onRetry: (() -> Unit)?,
    replyQuote: ReplyQuote?,
    onQuoteClick: (() -> Unit)?,
    replyCount: Int,
    onRepliesClick: (() -> Unit)?,
) {
    // A tap seeks when onSeek is given and otherwise toggles expansion; each a11y action becomes a
    // custom accessibility action that reports itself as handled.
    Row(
        Modifier.fillMaxWidth()
            .clickable { onSeek?.invoke() ?: onToggleExpand() }
            .semantics { customActions = a11yActions.map { (label, run) -> CustomAccessibilityAction(label) { run(); true } } }
            .padding(horizontal = Pose.gutter, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A 16:9 thumbnail, with no description, shown only when a picture is supplied.
        picture?.let { Image(it, null, Modifier.size(width = 64.dp, height = 36.dp)) }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(item.author, color = if (highlighted) Pose.primary else Pose.textPrimary, fontWeight = FontWeight.SemiBold)
                Text(age, color = Pose.textSecondary)
                // The time tag appears only when the anchor carries a time.
                item.anchor.atMs?.let { TimeTag(it, compact = true) }
                // Only SENDING gets a marker here; other states add no text.
                if (item.state == CommentRowState.SENDING) Text(t("Sending…", "发送中…"), color = Pose.textSecondary)
            }
            // The quote is kept to one line, and it takes taps only when onQuoteClick is set.
            replyQuote?.let { q ->
                Text("${q.author}: ${q.snippet}", Modifier.clickable(onQuoteClick != null) { onQuoteClick?.invoke() },
                    color = Pose.textSecondary, maxLines = 1)
            }
            // Null or blank text draws nothing; other text is cut to three lines until the row is
            // expanded.
            item.text?.takeIf { it.isNotBlank() }?.let { Text(it, color = Pose.textPrimary, maxLines = if (expanded) Int.MAX_VALUE else 3) }
            Row {
                // The play button appears only for comments with audio, and its label follows
                // playState.
                if (item.hasAudio) {
                    TextButton(onPlay) {
                        Text(if (playState == CommentPlayState.PLAYING) t("Playing", "播放中") else t("Play", "播放"))
                    }
                }
                // Reply and Retry each appear only when their callback is given.
                onReplyHere?.let { TextButton(it) { Text(t("Reply", "回复")) } }
                onRetry?.let { TextButton(it) { Text(t("Retry", "重试")) } }
                // The replies button needs both a positive count and a callback; a count of zero
                // hides it even when a callback is passed.
                if (replyCount > 0) onRepliesClick?.let { TextButton(it) { Text(t("{n} replies", "{n} 条回复", "n" to replyCount)) } }
            }
        }
        // A null onMore hides the menu button; otherwise it keeps a height of at least 48dp to
        // stay easy to tap.
        onMore?.let { IconButton(it, Modifier.heightIn(min = 48.dp)) { Icon(Icons.Default.MoreVert, t("More", "更多")) } }
    }
}
