package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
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
            ReplyBar(controller.replyName(), controller::cancelReply, canCancel = !controller.recording && !controller.sending)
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
