/*
 * Maps a nullable speech item to a display description and renders it as a foldable transcript row
 * with long-press copy and a retry action. SpeechTranscriptRow first calls speechTranscriptView
 * and draws nothing unless the result is visible. The caller owns the folded flag and reacts to
 * the toggle, copy and retry callbacks. The only local state is whether the copy menu is open.
 */
package video.pose.app.speech

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import video.pose.app.ui.t

/**
 * A null item and UNAVAILABLE both give an invisible view with every other field null. Only READY
 * carries text and only FAILED offers retry. PENDING, EMPTY and FAILED show a status line instead
 * of text.
 */
fun speechTranscriptView(item: SpeechItem?): SpeechTranscriptView {
    if (item == null || item.status == SpeechStatus.UNAVAILABLE) {
        return SpeechTranscriptView(visible = false, label = null, text = null, status = null, statusLine = null, retry = false)
    }
    val label = t("Automatic transcript", "自动转写")
    return when (item.status) {
        // A READY item with null text yields an empty string, so the text block and its copy menu
        // are still shown.
        SpeechStatus.READY -> SpeechTranscriptView(visible = true, label = label, text = item.text.orEmpty(), status = item.status, statusLine = null, retry = false)
        SpeechStatus.PENDING -> SpeechTranscriptView(visible = true, label = label, text = null, status = item.status, statusLine = t("Transcribing…", "转文字中…"), retry = false)
        SpeechStatus.EMPTY -> SpeechTranscriptView(visible = true, label = label, text = null, status = item.status, statusLine = t("No speech detected", "未识别到语音"), retry = false)
        SpeechStatus.FAILED -> SpeechTranscriptView(visible = true, label = label, text = null, status = item.status, statusLine = t("Text unavailable", "文字暂不可用"), retry = true)
        // The guard above already returns for this status, but a when used as a value must cover
        // every case.
        SpeechStatus.UNAVAILABLE -> SpeechTranscriptView(visible = false, label = null, text = null, status = null, statusLine = null, retry = false)
    }
}

/**
 * Draws the header whenever the view is visible, and the body only when not folded.
 */
@Composable
fun SpeechTranscriptRow(
    item: SpeechItem?,
    folded: Boolean,
    onToggleFolded: () -> Unit,
    onCopy: (String) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val view = speechTranscriptView(item)
    // Returning before remember means a hidden item keeps no menu state.
    if (!view.visible) return
    val key = item?.source?.key
    // Keying on the source key resets the menu to closed when the row is reused for a different
    // source, so an open menu does not carry over.
    var menuExpanded by remember(key) { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The whole header is one button, and merged semantics announce the fold state. For
        // example, folded reads "Collapsed" and shows the ExpandMore arrow.
        Row(
            modifier = Modifier
                .heightIn(min = 32.dp)
                .clickable(role = Role.Button, onClick = onToggleFolded)
                .semantics(mergeDescendants = true) { stateDescription = if (folded) t("Collapsed", "已收起") else t("Expanded", "已展开") },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            view.label?.let {
                Text(text = it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // No content description is needed because the row's state description already conveys
            // the fold state.
            Icon(
                imageVector = if (folded) Icons.Rounded.ExpandMore else Icons.Rounded.ExpandLess,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Folding hides the text, status line and retry button, but the header stays tappable.
        if (!folded) {
            // The text is non-null only for READY, so the other states show just the status line
            // below.
            view.text?.let { text ->
                Box(contentAlignment = Alignment.TopStart) {
                    // A long press opens the copy menu; a plain tap does nothing.
                    Text(
                        text = text,
                        modifier = Modifier.combinedClickable(
                            onLongClickLabel = t("Copy", "复制"),
                            onLongClick = { menuExpanded = true },
                            onClick = {},
                        ),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Placing the menu in the same Box as the text anchors it to the transcript.
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        DropdownMenuItem(
                            text = { copyMenuItemText() },
                            onClick = { menuExpanded = false; onCopy(text) },
                            modifier = Modifier.heightIn(min = 56.dp),
                        )
                    }
                }
            }
            view.statusLine?.let {
                Text(text = it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The retry button appears only for FAILED and is held to at least 56dp tall, like the
            // copy item.
            if (view.retry) {
                TextButton(onClick = onRetry, modifier = Modifier.heightIn(min = 56.dp)) { retryLabel() }
            }
        }
    }
}

/**
 * Builds the menu item's label separately so it can be passed as the item's text content.
 */
@Composable
private fun copyMenuItemText() = Text(t("Copy", "复制"))

/**
 * Builds the retry button's content.
 */
@Composable
private fun retryLabel() = Text(t("Try again", "重试"))
