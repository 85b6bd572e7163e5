/*
 * Builds the receipt parts of a talk screen from a TalkModel: the typing line, read swatches under
 * a message, and the message info sheet. Typing text is made by talkTypingNames, which keeps
 * unexpired hints and maps them to member names, then by talkTypingLine, which picks wording by
 * count. TalkTypingLine holds the clock in state and wakes only when the next hint lapses. The
 * info sheet turns device ids from deliveredTo, readBy and the model's message status into member
 * names, dropping ids with no matching member.
 */
package video.pose.app.ui.talk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.chat.deliveredTo
import video.pose.app.chat.readBy
import video.pose.app.ui.formatClock
import video.pose.app.ui.home.phoneColor
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseSheet

/*
 * Receipts content: the group typing line, the per-phone-colour read
 * avatars under a message, and the "Message info" sheet (sent /
 * delivered to / read by).
 */

/**
 * "Ava is typing…" / "Ava and Ben…" / "3 people are typing…"; null when
 * nobody is typing.
 */
fun talkTypingLine(typing: List<String>): String? = when (typing.size) {
    0 -> null
    1 -> t("{name} is typing…", "{name} 正在输入…", "name" to typing[0])
    // Two typists keep their expiry order in the text; three or more show only the count, so five
    // entries give "5 people are typing…".
    2 -> t(
        "{a} and {b} are typing…", "{a}、{b} 正在输入…", "a" to typing[0], "b" to typing[1]
    )
    else -> t(
        "{n} people are typing…", "{n} 人正在输入…", "n" to typing.size
    )
}

/**
 * Whole-group typing names from the model: `typingUntil` holds live
 * hints; expired entries are dropped here, the rest are ordered by expiry
 * and the own device is left out.
 */
fun talkTypingNames(model: TalkModel, now: Long): List<String> =
    model.typingUntil.filterValues { it > now }.entries
        .sortedBy { it.value }
        .mapNotNull { (deviceId, _) ->
            model.members.firstOrNull { it.device == deviceId && !it.self }
                ?.let(::talkMemberName)
        }

/** Group typing line under the composer. */
@Composable
fun TalkTypingLine(model: TalkModel, modifier: Modifier = Modifier) {
    // The clock lives in Compose state so that updating it recomposes and re-filters the typing
    // names.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Re-derive lazily when a hint lapses instead of every tick.
    LaunchedEffect(model.typingUntil) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            // Earliest expiry still in the future; when none is left the loop ends, and a new
            // typingUntil map restarts the effect.
            val next = model.typingUntil.values.filter { it > now.longValue }.minOrNull()
                ?: break
            // Sleeps until just past that expiry so the filter's strict `>` drops it. For example,
            // with now at 1000 and next at 1500 it waits 520 ms, and then 1520 > 1500 removes the
            // hint.
            delay(next - now.longValue + 20)
        }
    }
    // Emits nothing at all when nobody else is typing.
    val line = talkTypingLine(talkTypingNames(model, now.longValue)) ?: return
    Text(line,
        modifier = modifier.fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp),
        color = Pose.textSecondary, style = MaterialTheme.typography.labelMedium,
        maxLines = 1, overflow = TextOverflow.Ellipsis
    )
}

/** Show a few, then +N. */
const val TALK_READ_AVATARS_MAX = 4

/** Row of small round swatches under a message, one per reader. */
@Composable
fun TalkReadAvatars(devices: List<String>, modifier: Modifier = Modifier) {
    if (devices.isEmpty()) return
    // With six readers this shows four swatches and then "+2".
    val shown = devices.take(TALK_READ_AVATARS_MAX)
    Row(modifier = modifier.fillMaxWidth()
        .padding(top = 2.dp, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically
    ) {
        for (id in shown) {
            Box(
                modifier = Modifier.size(14.dp).clip(CircleShape)
                    .background(phoneColor(id)).semantics {
                        // Each swatch is announced as "Read" to accessibility services, since it
                        // carries no text.
                        contentDescription = t("Read", "已读")
                    })
        }
        if (devices.size > shown.size) {
            Text(
                "+${devices.size - shown.size}", style = MaterialTheme.typography.labelSmall,
                color = Pose.textSecondary
            )
        }
    }
}

/** "Message info" sheet: sent / delivered to / read by. */
@Composable
fun TalkMessageInfoSheet(row: TalkRow, model: TalkModel, onDismiss: () -> Unit) {
    // A row without a serverSeq is looked up at position 0.
    val seq = row.serverSeq ?: 0L
    // An id with no matching member maps to an empty string, which the filters below remove, so
    // unknown devices are not listed.
    val nameOf = { deviceId: String ->
        model.members.firstOrNull { it.device == deviceId }?.let(::talkMemberName).orEmpty()
    }
    val delivered = deliveredTo(seq, model.readPositions, model.selfId)
        .map(nameOf).filter(String::isNotEmpty)
    val read = readBy(seq, model.readPositions, model.selfId)
        .map(nameOf).filter(String::isNotEmpty)
    PoseSheet(onDismiss) {
        InfoLine(t("Sent", "已发送"), formatClock(row.sentAtMs))
        // Shows a dash instead of an empty value when no one is listed.
        InfoLine(t("Delivered", "已送达"), delivered.joinToString(", ").ifEmpty { "—" })
        InfoLine(t("Read", "已读"), read.joinToString(", ").ifEmpty { "—" })
        // Where the message is (TalkSheetPart.DELIVERY), with the nearby phones that took it ([TalkModel.messageStatus]).
        val acked = model.messageStatus?.takeIf { it.id == row.id }?.ackedPeers.orEmpty().map(nameOf).filter(String::isNotEmpty)
        // The row's own delivery state comes first, then any peer names, for example "Taken by
        // nearby phones, Ava, Ben". Peers are shown only when the model's status refers to this
        // row.
        InfoLine(t("Delivery", "投递"), (listOf(talkDeliveryLabel(row.delivery)) + acked).joinToString(", "))
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * The `when` covers all four delivery states, so adding a new state forces a label here.
 */
private fun talkDeliveryLabel(delivery: TalkDelivery): String = when (delivery) {
    TalkDelivery.LOCAL -> t("On this phone", "在本机")
    TalkDelivery.ACKED -> t("Taken by nearby phones", "附近手机已接收")
    TalkDelivery.UPLOADED -> t("On the server", "已上传")
    TalkDelivery.REFUSED -> t("Refused by the server", "被服务器拒绝")
}

@Composable
private fun InfoLine(label: String, value: String) {
    // The 48 dp minimum height keeps each row at a comfortable touch size even when the value is
    // short.
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
        .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge, color = Pose.textPrimary)
        // The value takes the width left after the label, is right-aligned, and is cut to three
        // lines with an ellipsis for long name lists.
        Text(
            value, modifier = Modifier.weight(1f).padding(start = 16.dp),
            style = MaterialTheme.typography.bodyMedium, color = Pose.textSecondary,
            textAlign = TextAlign.End, maxLines = 3, overflow = TextOverflow.Ellipsis
        )
    }
}
