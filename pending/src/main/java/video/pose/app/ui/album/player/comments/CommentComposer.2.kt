package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.ui.t

// Lays out the comment composer's row for the measured width: the send pill's label is
// measured, the row is fitted, and either a two-line or a one-line layout is drawn.
@Suppress("UNUSED_PARAMETER")
@Composable
private fun ComposerRow(
    controller: ComposerController,
    draft: ComposerDraft,
    formatMoment: (Long) -> String,
    compactTag: Boolean,
    replying: Boolean,
    withTake: Boolean,
    pinTo: Dp,
    phone: Boolean,
) {
    val measurer = rememberTextMeasurer()
    val d = LocalDensity.current
    val pillSize = 18.sp
    val pill = controller.pill
    val label = pill.label
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val labelDp = with(d) {
            measurer.measure(
                label,
                TextStyle(fontSize = pillSize, fontWeight = FontWeight.SemiBold)
            ).size.width.toDp()
        }
        // Width the send pill needs for each fit.
        val fit = fitComposerRow(maxWidth, withTake, replying) { pillMode ->
            when (pillMode) {
                // The normal pill is never narrower than 96dp. A 40dp label needs 36 + 24 + 6 + 40
                // = 106dp, while a 20dp label gives 86dp and is raised to 96dp.
                PillFit.NORMAL -> maxOf(
                    96.dp,
                    36.dp + 24.dp + 6.dp + labelDp
                )

                // The tight pill has no minimum and uses smaller padding, so a 40dp label gives 24
                // + 24 + 4 + 40 = 92dp.
                PillFit.TIGHT -> 24.dp + 24.dp + 4.dp + labelDp
            }
        }
        val placeholder =
            if (withTake) t("Add a note", "添加备注") else t("Comment", "评论")
        val closeLabel = t("Close", "关闭")
        // Sending needs no send in flight, nothing unresolved, and reply content that passes
        // replyHasContent.
        val canSend =
            !controller.sending && controller.unresolved == null &&
                replyHasContent(
                    replying,
                    draft.text,
                    controller.hasDrawing,
                    withTake,
                )
        // Until recording can start and nothing is unresolved, the microphone shows as pending.
        val micUi =
            if (!controller.canStart && controller.unresolved == null) MicState.PENDING else controller.mic
        val micBlocked = controller.micBlockedByDrawing
        val sendLabel = fit.pill
        val compact = fit.compactTag
        // The two-line layout is used only without a take. With a take, the single row is drawn
        // even when the fit asks for two lines.
        if (fit.twoLines && !withTake) {
            val tagTypo = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The time tag is measured at 14sp SemiBold, and 12dp is added for the tag's own
            // padding.
            val tagW = with(d) {
                measurer.measure(timeTag(draft.moment.ms), tagTypo).size.width.toDp()
            } + 12.dp
            // Width of the second line: time tag, two icons, gaps and the normal send pill.
            val line2w = tagW + 2 * Target + 3 * 4.dp +
                maxOf(96.dp, 36.dp + 24.dp + 6.dp + labelDp)
            // The second line is checked on its own against the full width. When it does not fit,
            // its gaps shrink to 2dp and its pill switches to the tight fit.
            val overflows = line2w > maxWidth
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The close icon appears only when not replying.
                    if (!replying) ComposerIcon(Icons.Rounded.Close, closeLabel, controller::cancelReply)
                    if (phone) PhoneField(draft, placeholder, true, false, controller::openText)
                    else InlineField(draft, placeholder, true, false, controller::setText)
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(if (overflows) 2.dp else 4.dp)) {
                    TimeTag(draft.moment.ms, showTag = true)
                    // Pushes the icons and the pill to the end of the line.
                    Spacer(Modifier.weight(1f))
                    ComposerIcon(Icons.Rounded.Edit, t("Draw", "绘制"), controller::openDrawing, enabled = controller.canStart)
                    if (micBlocked) {
                        ComposerIcon(Icons.Rounded.Mic, t("Record", "录音"), controller::micHintAction, tint = ComposerColors.disabled)
                    } else {
                        MicButton(micUi, controller::micTapAction)
                    }
                    SendPill(pill, canSend, controller::sendOrHint, fit = if (overflows) PillFit.TIGHT else PillFit.NORMAL)
                }
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                // Narrower gaps when the pill had to be tightened.
                horizontalArrangement = Arrangement.spacedBy(if (sendLabel == PillFit.NORMAL) 4.dp else 2.dp),
            ) {
                if (!replying) ComposerIcon(Icons.Rounded.Close, closeLabel, controller::cancelReply)
                if (phone) PhoneField(draft, placeholder, compact, true, controller::openText)
                else InlineField(draft, placeholder, compact, true, controller::setText)
                // Without a take, the draw and mic controls share the row. With a take, the row
                // holds only the close icon, the field and the pill.
                if (!withTake) {
                    ComposerIcon(Icons.Rounded.Edit, t("Draw", "绘制"), controller::openDrawing, enabled = controller.canStart)
                    if (micBlocked) {
                        ComposerIcon(Icons.Rounded.Mic, t("Record", "录音"), controller::micHintAction, tint = ComposerColors.disabled)
                    } else {
                        MicButton(micUi, controller::micTapAction)
                    }
                }
                SendPill(pill, canSend, controller::sendOrHint, fit = sendLabel)
            }
        }
    }
}
