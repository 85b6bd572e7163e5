package video.pose.app.ui.album

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Share
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.calls.CallsParts
import video.pose.app.chat.ChatEnvelope
import video.pose.app.ui.library.SheetRow
import video.pose.app.ui.t

/**
 * A held call recording's actions ([HoldCallAction]): Share to Talk sends its card into the selected channel
 * ([shareCallToTalk]), Save to phone keeps it in the phone's videos ([CallExport]), Delete moves the call to the
 * recycle bin; what each did is told through [say].
 */
@Composable
internal fun CallHoldSheet(
    entry: CallRunEntry,
    parts: CallsParts?,
    export: CallExport?,
    scope: CoroutineScope,
    channelName: String?,
    selection: () -> Pair<String, Long>?,
    send: suspend (ChatEnvelope.Run, Pair<String, Long>?) -> Boolean,
    say: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    ReviewSheet(entry.title, onDismiss) {
        if (callRunCard(entry) != null) SheetRow(t("Share to Talk", "分享到对讲"), Icons.Rounded.Share) {
            onDismiss(); shareCallToTalk(scope, entry, channelName, selection, send, say)
        }
        export?.let { SheetRow(t("Save to phone", "保存到手机"), Icons.Rounded.Download) { onDismiss(); it.save(listOf(entry)) } }
        val group = selection()?.first
        if (parts != null && group != null) SheetRow(t("Delete", "删除"), Icons.Rounded.Delete) {
            onDismiss(); scope.launch { say(callDeleteNotice(parts.deleteCalls(group, listOf(entry.span.callId)), 1)) }
        }
    }
}
