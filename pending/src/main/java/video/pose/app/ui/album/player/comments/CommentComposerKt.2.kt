@file:JvmName("CommentComposerKt")

package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.ui.t

private val TARGET_BTN = 40.dp
// Minimum width kept for the typing field before a pill tier counts as fitting.
val ComposerFieldMin = 86.dp
// Typing width from which a fitting row counts as roomy.
val ComposerRoomyField = ComposerFieldMin + TARGET_BTN * 2
private val MIN_BTN_GAP = 2.dp

/**
 * Same fit, assuming no reply is in progress.
 */
fun fitComposerRow(width: Dp, withTake: Boolean, pillWidth: (PillFit) -> Dp): RowFit =
    fitComposerRow(width, withTake, withReply = false, pillWidth)

// Width left for the text field when the row holds this pill tier (negative when it overflows).
private fun fitComposerRowOneLine(
    hasTake: Boolean,
    replying: Boolean,
    width: Dp,
    pillWidth: (PillFit) -> Dp,
    pill: PillFit,
): Dp {
    // Only the normal pill keeps 4dp gaps; smaller tiers squeeze gaps to 2dp to free width.
    val btnGap = if (pill == PillFit.NORMAL) 4.dp else MIN_BTN_GAP
    // One utility button fewer while replying.
    val circles = (if (hasTake) 1 else 3) - (if (replying) 1 else 0)
    // Buttons plus the pill and the text field. Without a take or reply that is 3 + 2 = 5 slots
    // and 4 gaps, so 360dp with an 80dp pill leaves 360 − 120 − 80 − 16 = 144dp.
    val slots = circles + 2
    // N slots need N - 1 gaps.
    return width - TARGET_BTN * circles - pillWidth(pill) - btnGap * (slots - 1)
}

// Picks the first pill tier whose row leaves the text field at least [ComposerFieldMin]
// ([fitComposerRowOneLine]). When no tier fits, the row falls back to the normal pill.
fun fitComposerRow(
    width: Dp,
    withTake: Boolean,
    withReply: Boolean,
    pillWidth: (PillFit) -> Dp,
): RowFit {
    // Tiers are tried in declaration order, so the order of PillFit entries sets which pill is
    // preferred.
    for (pill in PillFit.entries) {
        val fieldWidth = fitComposerRowOneLine(withTake, withReply, width, pillWidth, pill)
        // The third value is true when the field fits but stays under the roomy width of 86 + 80 =
        // 166dp.
        if (fieldWidth >= ComposerFieldMin) return RowFit(
            false,
            pill,
            fieldWidth < ComposerRoomyField,
            fieldWidth,
        )
    }
    val fallback = PillFit.NORMAL
    // While replying, the fallback gives the whole width to the field.
    var fieldWidth = width
    if (!withReply) {
        // Outside a reply, one target-size button and a 4dp gap stay beside the field.
        fieldWidth = width - TARGET_BTN - 4.dp
    }
    return RowFit(true, fallback, false, fieldWidth)
}

@Composable
private fun ReplyBar(name: String, onCancel: () -> Unit, enabled: Boolean) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            replyBanner(en = true, name = name).orEmpty(),
            Modifier.weight(1f).padding(start = 6.dp),
            color = ComposerColors.muted,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        ComposerIcon(Icons.Rounded.Close, t("Cancel reply", "取消回复"), onCancel, enabled)
    }
}

@Composable
private fun ComposerRow(controller: ComposerController, draft: ComposerDraft, enabled: Boolean) {
    val hasTake = controller.hasTake
    val replying = draft.replyTo != null
    // With a take the pill always sends; otherwise it follows the controller.
    val pill = if (hasTake) ComposerPill.SEND else controller.pill
    // The shown label is measured against the available width inside the row.
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val sendText = if (pill == ComposerPill.MARK) t("Mark", "标记") else t("Send", "发送")
    // The content is laid out inside a scope where the row's width constraints are known.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        composerRowContent(
            density = density,
            hasTake = hasTake,
            replying = replying,
            controller = controller,
            draft = draft,
            textMeasurer = textMeasurer,
            sendText = sendText,
            enabled = enabled,
            pill = pill,
        )
    }
}
