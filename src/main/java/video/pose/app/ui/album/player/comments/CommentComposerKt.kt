package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.ui.t

/**
 * The composer panel: wires a ComposerController's state and actions into the reply,
 * take, drawing and pending bars. Shows nothing without a draft or while the draw step is open.
 */
@Composable
fun CommentComposer(
    controller: ComposerController,
    phone: Boolean,
    modifier: Modifier = Modifier,
) {
    val draft = controller.draft ?: return
    // The whole panel, including the swipe-to-close handler, is dropped while drawing.
    if (controller.drawStepOpen) return

    Column(
        modifier
            .composerSwipeDownToClose(controller::dismiss)
            .testTag("composer-row")
            .fillMaxWidth()
            .background(ComposerColors.sheet, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (draft.replyTo != null) {
            // The reply can't be cancelled while recording or sending.
            ReplyBar(controller.replyName(), controller::cancelReply, enabled = !controller.recording && !controller.sending)
        }
        if (controller.sending) {
            Text(
                t("Sending…", "发送中…"),
                modifier = Modifier.padding(start = 6.dp).testTag("composer-sending"),
                color = ComposerColors.muted,
                fontSize = 14.sp,
            )
        }
        val take = controller.take
        val liveTake = take.take
        // Only the first matching branch renders, so at most one of these bars shows: a live take
        // in preview or sending outranks the undo bar, which outranks pending-take recovery.
        when {
            // During SENDING the take bar stays visible, but its last flag is false, unlike in
            // PREVIEW.
            liveTake != null && (take.phase == TakePhase.PREVIEW || take.phase == TakePhase.SENDING) ->
                TakeBar(liveTake, controller::playPreview, controller::discardTake, take.phase == TakePhase.PREVIEW)
            // Undo is offered only once the take phase is back to IDLE.
            take.phase == TakePhase.IDLE && take.discarded != null ->
                DiscardedBar(controller::undoDiscard)
            controller.unresolved != null ->
                PendingTakeBar(controller::recover, controller::discardPending)
        }
        draft.drawing?.let { DrawingChip(controller::removeDrawing, controller::pencil) }
        ComposerRow(controller, draft, phone)
    }
}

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
private fun ReplyBar(name: String?, onCancel: () -> Unit, enabled: Boolean) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            replyBanner(replying = true, name = name).orEmpty(),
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
private fun ComposerRow(controller: ComposerController, draft: ComposerDraft, phone: Boolean) =
    ComposerRow(controller, draft, ::timeTag, false, draft.replyTo != null, controller.hasTake, 0.dp, phone)

// Draws the comment input row: an optional time tag and the placeholder or typed text.
@Composable
internal fun RowScope.PhoneField(
    draft: ComposerDraft,
    placeholder: String,
    compactTag: Boolean,
    showTag: Boolean,
    onOpen: () -> Unit,
) {
    // The click label always names the moment, even when the visible tag is hidden by showTag.
    val label = t("Comment at {time}", "在 {time} 的评论", "time" to timeTag(draft.moment.ms))
    // A 28dp radius on a 56dp minimum height gives fully rounded ends; the border reuses that
    // shape.
    Row(
        modifier = Modifier
            .weight(1f)
            .testTag("composer-field")
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(ComposerColors.field)
            .border(1.5.dp, ComposerColors.edge, RoundedCornerShape(28.dp))
            .clickable(onClickLabel = label, role = Role.Button, onClick = onOpen)
            .padding(horizontal = if (compactTag) 6.dp else 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showTag) {
            TimeTag(ms = draft.moment.ms, compact = compactTag)
            // This gap matches the row's horizontal padding in both compact and regular modes.
            Spacer(Modifier.width(if (compactTag) 6.dp else 10.dp))
        }
        // Whitespace-only drafts count as empty, so they show the placeholder in the muted color;
        // the null check below picks both the text and its color.
        val text = draft.text.takeIf { it.isNotBlank() }
        Text(
            text = text ?: placeholder,
            modifier = Modifier.testTag("composer-field-text"),
            color = if (text != null) ComposerColors.text else ComposerColors.muted,
            fontSize = 18.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
