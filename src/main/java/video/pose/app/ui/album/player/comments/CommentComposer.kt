/*
 * Builds the comment composer sheet for the player from the state and actions of a
 * ComposerController. CommentComposer returns early when there is no draft or the draw step is
 * open. Otherwise it stacks an optional reply banner, a sending note, at most one take, discarded
 * or pending bar, an optional drawing chip, and finally the input row. ComposerRow measures the
 * send pill's label and asks fitComposerRow how much width each pill tier leaves the text field,
 * then draws either one row or two lines. Taps go straight to controller methods, and the only
 * Compose state created here is the discard-confirmation flag in PendingTakeBar. A downward swipe
 * anywhere on the sheet calls the controller's dismiss.
 */
package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.math.abs
import video.pose.app.album.WatchPicture
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import androidx.compose.ui.platform.testTag

/**
 * Side of every circular icon button and the minimum height of the tappable bar controls; the row
 * fitting counts buttons at TARGET_BTN instead.
 */
val Target = 48.dp

/**
 * Converted to pixels per density in composerSwipeDownToClose: at density 3.0 a release needs more
 * than 192px of accumulated downward travel.
 */
val ComposerSwipeDown = 64.dp

/**
 * Swipe down anywhere on the composer to dismiss the sheet once the downward travel passes
 * [ComposerSwipeDown].
 */
@Composable
internal fun Modifier.composerSwipeDownToClose(onClose: () -> Unit): Modifier {
    // Read on every composition, so a density change yields a new pixel threshold and, through the
    // remember key, a new handler.
    val swipeDownPx = with(LocalDensity.current) { ComposerSwipeDown.toPx() }
    // Recreate the pointer handler only when its captures change.
    val content = remember(swipeDownPx, onClose) {
        PointerInputEventHandler {
            awaitPointerEventScope {
                while (true) {
                    // requireUnconsumed = false lets the sheet see a press even when a child
                    // button or field has already consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // The platform touch slop keeps a jittery tap from counting as a swipe, even
                    // if the dp threshold were set very low.
                    val slop = viewConfiguration.touchSlop
                    var totalX = 0f
                    var totalY = 0f
                    var cancelled = false
                    while (!cancelled) {
                        val event = awaitPointerEvent()
                        // Only the pointer that started the gesture is followed; if it drops out
                        // of the event, the gesture ends without dismissing.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        // A child that consumes the movement, such as a scrolling text field,
                        // abandons the gesture, so its drags never close the sheet.
                        cancelled = change.isConsumed
                        if (cancelled) break
                        if (!change.pressed) {
                            // Dismiss only on a deliberate downward swipe; a plain tap or a barely
                            // vertical flick falls through to the children below.
                            if (totalY > slop && totalY > abs(totalX) && totalY > swipeDownPx) {
                                // Consuming the release keeps children from also treating this
                                // lift as a click.
                                change.consume()
                                onClose()
                            }
                            // Whether or not it dismissed, the gesture is over and the outer loop
                            // waits for the next press.
                            break
                        }
                        // Movement is summed before the next event is checked, so the release
                        // event's own delta is never counted. For example, at density 3.0 a drag
                        // of 200px down and 30px sideways dismisses, but 150px down does not.
                        totalX += change.position.x - change.previousPosition.x
                        totalY += change.position.y - change.previousPosition.y
                    }
                }
            }
        }
    }
    // Keyed on onClose and the remembered handler, so the pointer coroutine restarts only when one
    // of them changes.
    return pointerInput(onClose, content)
}

// Lays out the comment composer's row for the measured width: the send pill's label is
// measured, the row is fitted, and either a two-line or a one-line layout is drawn.
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ComposerRow(
    controller: ComposerController,
    draft: ComposerDraft,
    formatMoment: (Long) -> String,
    compactTag: Boolean,
    replying: Boolean,
    withTake: Boolean,
    pinTo: Dp,
    phone: Boolean,
) {
    // The measurer is kept across compositions so the label is measured without allocating a new
    // one each time.
    val measurer = rememberTextMeasurer()
    val d = LocalDensity.current
    val pillSize = 18.sp
    // The width calculations use the pill's own label text, while SendPill picks its displayed
    // word from whether the pill is MARK.
    val pill = controller.pill
    val label = pill.label
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Measured at 18sp SemiBold, the same style SendPill gives its text, so the computed pill
        // width follows the label's rendered width.
        val labelDp = with(d) {
            measurer.measure(
                label,
                TextStyle(fontSize = pillSize, fontWeight = FontWeight.SemiBold)
            ).size.width.toDp()
        }
        // Width the send pill needs for each fit.
        val fit = fitComposerRow(maxWidth, withTake, replying) { pillMode ->
            when (pillMode) {
                // Mirrors SendPill's normal layout: 18dp padding on each side, a 24dp icon, a 6dp
                // spacer and the label, but never under 96dp. A 40dp label gives max(96, 106) =
                // 106dp.
                PillFit.NORMAL -> maxOf(
                    96.dp,
                    36.dp + 24.dp + 6.dp + labelDp
                )

                // Tight layout: 12dp padding per side, a 24dp icon and a 4dp spacer with no
                // minimum, so the same 40dp label needs 92dp.
                PillFit.TIGHT -> 24.dp + 24.dp + 4.dp + labelDp
            }
        }
        val placeholder =
            if (withTake) t("Add a note", "添加备注") else t("Comment", "评论")
        val closeLabel = t("Close", "关闭")
        // Sending is blocked while a send is in flight or a pending take is unresolved, and a
        // reply additionally needs text, a drawing or a take.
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
        // While drawing blocks the microphone, a plain mic icon with the disabled tint replaces
        // MicButton below.
        val micBlocked = controller.micBlockedByDrawing
        val sendLabel = fit.pill
        val compact = fit.compactTag
        // The two-line layout is used only when fitting fell back and there is no take; with a
        // take, even a fallback fit is drawn as one row.
        if (fit.twoLines && !withTake) {
            val tagTypo = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The time tag is measured at 17sp SemiBold, and 20dp is added for the tag's own
            // padding.
            val tagW = with(d) {
                // Measures the same text TimeTag will show for the draft's moment, so the second
                // line's width tracks the actual tag.
                measurer.measure(timeTag(draft.moment.ms), tagTypo).size.width.toDp()
            } + 20.dp
            // Width of the second line: time tag, two icons, gaps and the normal send pill.
            val line2w = tagW + 2 * Target + 3 * 4.dp +
                maxOf(96.dp, 36.dp + 24.dp + 6.dp + labelDp)
            // When the second line would exceed the available width, it switches to the tight pill
            // and 2dp gaps instead of wrapping.
            val overflows = line2w > maxWidth
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The first line holds the close button and the field; showTag is false because
                // the time tag moves to the second line.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (!replying) ComposerIcon(Icons.Rounded.Close, closeLabel, controller::cancelReply)
                    if (phone) PhoneField(draft, placeholder, true, false, controller::openEditor)
                    else InlineField(draft, placeholder, true, false, controller::setText)
                }
                // The weighted spacer pushes the draw, mic and send controls to the end, leaving
                // the time tag at the start.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(if (overflows) 2.dp else 4.dp)) {
                    TimeTag(draft.moment.ms)
                    Spacer(Modifier.weight(1f))
                    ComposerIcon(Icons.Rounded.Edit, t("Draw", "绘制"), controller::pencil, enabled = controller.canStart)
                    if (micBlocked) {
                        // Only the tint marks it disabled; the icon stays enabled, so taps still
                        // reach micAtAnchor.
                        ComposerIcon(Icons.Rounded.Mic, t("Record", "录音"), controller::micAtAnchor, tint = ComposerColors.disabled)
                    } else {
                        MicButton(micUi, controller::micAtAnchor)
                    }
                    // NORMAL is reused whenever the line fits, regardless of which tier
                    // fitComposerRow chose.
                    SendPill(pill, canSend, controller::pillTap, fit = if (overflows) PillFit.TIGHT else PillFit.NORMAL)
                }
            }
        } else {
            // Single-row layout: optional close, the field with its inline time tag, then the draw
            // and mic buttons only without a take, and the pill.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                // Narrower gaps when the pill had to be tightened.
                horizontalArrangement = Arrangement.spacedBy(if (sendLabel == PillFit.NORMAL) 4.dp else MIN_BTN_GAP),
            ) {
                // Hidden while replying; in that case ReplyBar's own close button cancels the
                // reply.
                if (!replying) ComposerIcon(Icons.Rounded.Close, closeLabel, controller::cancelReply)
                // On phones the field is a tappable summary that opens the editor, and elsewhere
                // it is edited in place through setText.
                if (phone) PhoneField(draft, placeholder, compact, true, controller::openEditor)
                else InlineField(draft, placeholder, compact, true, controller::setText)
                // With a take attached the draw and mic buttons are left out, which matches the
                // single circle fitComposerRowOneLine counts for hasTake.
                if (!withTake) {
                    ComposerIcon(Icons.Rounded.Edit, t("Draw", "绘制"), controller::pencil, enabled = controller.canStart)
                    if (micBlocked) {
                        ComposerIcon(Icons.Rounded.Mic, t("Record", "录音"), controller::micAtAnchor, tint = ComposerColors.disabled)
                    } else {
                        MicButton(micUi, controller::micAtAnchor)
                    }
                }
                // The pill tier chosen by fitComposerRow is passed on so the drawn pill matches
                // the width that was budgeted for it.
                SendPill(pill, canSend, controller::pillTap, fit = sendLabel)
            }
        }
    }
}

// Inline comment input field: lays out its optional time tag, its placeholder and its text entry.
@Composable
private fun RowScope.InlineField(
    draft: ComposerDraft,
    placeholder: String,
    compactTag: Boolean,
    showTag: Boolean,
    onText: (String) -> Unit,
) {
    // Takes all width left by its siblings; its 56dp minimum height and 28dp corners match the
    // send pill beside it.
    Row(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(ComposerColors.field)
            .border(1.5.dp, ComposerColors.edge, RoundedCornerShape(28.dp))
            .padding(start = 10.dp, end = 10.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tag's padding and the gap after it shrink together in compact mode, following the
        // fit's compactTag flag.
        if (showTag) {
            TimeTag(draft.moment.ms, compact = compactTag)
            Spacer(Modifier.width(if (compactTag) 6.dp else 10.dp))
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The placeholder is a separate Text drawn beneath the field while the draft is empty,
            // and it disappears after the first character.
            if (draft.text.isEmpty()) {
                Text(placeholder, color = ComposerColors.muted, fontSize = 18.sp)
            }
            // The field carries the placeholder as its content description so it keeps an
            // accessible label after text is typed; input grows to at most five lines.
            BasicTextField(
                value = draft.text,
                onValueChange = onText,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
                textStyle = TextStyle(color = ComposerColors.text, fontSize = 18.sp),
                cursorBrush = SolidColor(ComposerColors.ring),
                maxLines = 5,
            )
        }
    }
}

/**
 * Shows an attached drawing as a chip: tapping the label area calls onEdit and the trailing close
 * button calls onRemove.
 */
@Composable
fun DrawingChip(onRemove: () -> Unit, onEdit: () -> Unit) {
  Row(
      Modifier.fillMaxWidth()
          .heightIn(min = 56.dp)
          .clip(RoundedCornerShape(24.dp))
          .background(ComposerColors.field)
          .border(1.5.dp, ComposerColors.edge, RoundedCornerShape(24.dp))
          .padding(start = 16.dp, end = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
  ) {
    // Decorative only (null description); the spoken label sits on the tappable box next to it.
    Icon(
        Icons.Rounded.Edit,
        null,
        Modifier.size(22.dp),
        tint = ComposerColors.goldInk,
    )
    Spacer(Modifier.width(10.dp))
    // The weighted box is the edit target, filling the space between the icon and the remove
    // button with at least a Target-high hit area.
    Box(
        Modifier.weight(1f)
            .heightIn(min = Target)
            .clip(RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onEdit)
            .semantics {
              contentDescription = t("Drawing attached, tap to edit", "已附加绘图，点击编辑")
            },
        contentAlignment = Alignment.CenterStart,
    ) {
      Text(
          text = t("Drawing", "绘图"),
          color = ComposerColors.text,
          fontSize = 16.sp,
      )
    }
    ComposerIcon(
        Icons.Rounded.Close,
        t("Remove drawing", "移除绘图"),
        onRemove,
        tint = ComposerColors.muted,
    )
  }
}


/**
 * Draws a clip moment as a gold pill; large takes precedence over compact for the font size (20sp,
 * then 14sp, else 17sp), and ComposerRow measures the 17sp case when it sizes the second line.
 */
@Composable
fun TimeTag(ms: Long, large: Boolean = false, compact: Boolean = false) {
    Box(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(ComposerColors.tagBg)
            .padding(horizontal = if (compact) 6.dp else 10.dp, vertical = if (large) 6.dp else 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            timeTag(ms),
            color = ComposerColors.goldInk,
            fontSize = if (large) 20.sp else if (compact) 14.sp else 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * A circular icon button with a Target-size hit area whose label is exposed as its content
 * description; when it is disabled, the disabled colour overrides any tint.
 */
@Composable
fun ComposerIcon(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tint: Color = ComposerColors.text,
) {
    Box(
        Modifier
            .size(Target)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(26.dp), tint = if (enabled) tint else ComposerColors.disabled)
    }
}

/**
 * Maps each microphone state to an icon button: DENIED shows MicOff but stays tappable, while
 * PENDING and UNAVAILABLE are disabled.
 */
@Composable
fun MicButton(state: MicState, onClick: () -> Unit) {
    when (state) {
        MicState.READY -> ComposerIcon(Icons.Rounded.Mic, t("Record", "录音"), onClick)
        MicState.PENDING -> ComposerIcon(Icons.Rounded.Mic, t("Record", "录音"), onClick, enabled = false)
        MicState.DENIED -> ComposerIcon(Icons.Rounded.MicOff, t("Allow microphone", "允许麦克风"), onClick)
        MicState.UNAVAILABLE -> ComposerIcon(Icons.Rounded.MicOff, t("Microphone unavailable", "麦克风不可用"), onClick, enabled = false)
    }
}

/**
 * Draws the send or mark pill; NORMAL keeps a 96dp minimum width, 18dp padding and a 6dp spacer,
 * and TIGHT drops the minimum and uses 12dp and 4dp, matching the widths ComposerRow budgets.
 */
@Composable
fun SendPill(
    pill: ComposerPill,
    enabled: Boolean,
    onClick: () -> Unit,
    fit: PillFit = PillFit.NORMAL,
) {
    // A MARK pill shows the place icon and "Mark", and any other pill shows the arrow and "Send".
    val mark = pill == ComposerPill.MARK
    val label = if (mark) t("Mark", "标记") else t("Send", "发送")
    // Enabled pills are gold with a thicker 2.5dp border; disabled ones take the field colour and
    // a 1.5dp divider border.
    val fill = if (enabled) ComposerColors.gold else ComposerColors.field
    val border = if (enabled) ComposerColors.goldEdge else Pose.divider
    val content = if (enabled) ComposerColors.ink else ComposerColors.disabled
    val borderWidth = if (enabled) 2.5.dp else 1.5.dp
    Row(
        Modifier
            .heightIn(min = 56.dp)
            .sizeIn(minWidth = if (fit == PillFit.NORMAL) 96.dp else 0.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(fill)
            .border(borderWidth, border, RoundedCornerShape(28.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label }
            .padding(horizontal = if (fit == PillFit.NORMAL) 18.dp else 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (mark) Icons.Rounded.Place else Icons.Rounded.ArrowUpward,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = content,
        )
        Spacer(Modifier.width(if (fit == PillFit.NORMAL) 6.dp else 4.dp))
        Text(label, color = content, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

// The take bar of the comment composer: a row with a play button, the bars,
// the take's duration and kind, and a discard control.
@Composable
fun TakeBar(
    take: TakeResult,
    onPlay: () -> Unit,
    onDiscard: () -> Unit,
    canDiscard: Boolean = true,
) {
    // Uses the same 56dp, 28dp-rounded field styling as the text field, so the take bar lines up
    // with the composer row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(ComposerColors.field)
            .border(1.5.dp, ComposerColors.edge, RoundedCornerShape(28.dp))
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // left to right: play, the bars, the take's length, then its kind
        Box(
            modifier = Modifier
                .size(Target)
                .clip(CircleShape)
                .background(Pose.surface)
                .border(1.5.dp, ComposerColors.edge, CircleShape)
                .clickable(
                    onClickLabel = t("Play", "\u64ad\u653e"),
                    role = Role.Button,
                    onClick = onPlay,
                )
                .semantics { contentDescription = t("Play", "\u64ad\u653e") },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.PlayArrow,
                contentDescription = null,
                tint = ComposerColors.text,
            )
        }
        // Bars is a fixed 56dp drawing, so the duration's position does not depend on the take.
        Spacer(Modifier.width(10.dp))
        Bars()
        Spacer(Modifier.width(10.dp))
        Text(
            text = timeTag(take.durationMs),
            color = ComposerColors.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.width(10.dp))
        // The kind label takes the remaining width and ellipsizes, so the discard button always
        // keeps its place at the end.
        Text(
            text = take.kind.words(),
            modifier = Modifier.weight(1f),
            color = ComposerColors.muted,
            fontSize = 17.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // CommentComposer passes canDiscard as true only in the PREVIEW phase, so discard is
        // greyed out while the take is being sent.
        ComposerIcon(
            icon = Icons.Rounded.Close,
            label = t("Discard", "\u653e\u5f03"),
            onClick = onDiscard,
            enabled = canDiscard,
            tint = ComposerColors.muted,
        )
    }
}

/**
 * Bar shown after a recording has been discarded, offering a way to undo it.
 */
@Composable
fun DiscardedBar(onUndo: () -> Unit) {
    // The padding is 18dp at the start and 4dp at the end, leaving the Undo target close to the
    // bar's edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(ComposerColors.field)
            .border(1.5.dp, ComposerColors.edge, RoundedCornerShape(28.dp))
            .padding(start = 18.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = t("Recording discarded", "录音已放弃"),
            color = ComposerColors.muted,
            fontSize = 17.sp,
            modifier = Modifier.weight(1f),
        )
        // Undo's hit area is at least Target high and 72dp wide, larger than its text.
        Box(
            modifier = Modifier
                .heightIn(min = Target)
                .sizeIn(minWidth = 72.dp)
                .clip(RoundedCornerShape(24.dp))
                .clickable(role = Role.Button, onClick = onUndo)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = t("Undo", "撤销"),
                color = ComposerColors.goldInk,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Bar shown while a take could not be recorded, offering Retry and a confirmed Discard. */
@Composable
fun PendingTakeBar(onRetry: () -> Unit, onDiscard: () -> Unit) {
    // Plain remember: the dialog flag lives only as long as this bar stays in the composition.
    var confirm by remember { mutableStateOf(false) }

    Row(
        modifier =
            Modifier.fillMaxWidth()
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(ComposerColors.field)
                .border(1.5.dp, ComposerColors.edge, RoundedCornerShape(28.dp))
                .padding(start = 18.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A polite live region, so accessibility services announce the message when the bar
        // appears.
        Text(
            t("Recording unavailable", "录音暂不可用"),
            color = ComposerColors.muted,
            fontSize = 15.sp,
            modifier = Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite },
        )
        Box(
            modifier =
                Modifier.heightIn(min = Target)
                    .sizeIn(minWidth = 56.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .clickable(role = Role.Button, onClick = onRetry)
                    .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                t("Retry", "重试"),
                color = ComposerColors.goldInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Discard only raises the dialog; onDiscard runs only after it is confirmed.
        Box(
            modifier =
                Modifier.heightIn(min = Target)
                    .sizeIn(minWidth = 72.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .clickable(role = Role.Button) { confirm = true }
                    .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                t("Discard", "放弃"),
                color = ComposerColors.goldInk,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    // The flag is cleared before onDiscard is called, whether the user confirms or dismisses.
    if (confirm) {
        DiscardPendingDialog(
            onConfirm = {
                confirm = false
                onDiscard()
            },
            onDismiss = { confirm = false },
        )
    }
}

/** Asks before a pending take is thrown away. */
@Composable
private fun DiscardPendingDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Dismissing outside the dialog behaves like Cancel, and only the confirm button discards.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("Discard this take?", "\u4e22\u5f03\u8fd9\u6bb5\u5f55\u5236\uff1f")) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(t("Discard", "\u4e22\u5f03")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(t("Cancel", "\u53d6\u6d88")) }
        },
    )
}

/**
 * Ten rounded vertical strokes of fixed heights, each centred on the canvas's
 * middle line: a static level-meter glyph.
 */
@Composable
private fun Bars() {
    // The colour is read outside the draw block and captured for drawing.
    val bars = ComposerColors.text
    Canvas(Modifier.width(56.dp).height(28.dp)) {
        // Fractions of the canvas height, left to right; they are constant, so the glyph does not
        // react to audio.
        val heights = floatArrayOf(0.35f, 0.8f, 0.5f, 1.0f, 0.45f, 0.7f, 0.3f, 0.9f, 0.55f, 0.4f)
        // Each bar gets an equal slot and is drawn at the slot's centre: on the 56dp canvas a slot
        // is 5.6dp, the first bar sits at 2.8dp, and its 0.35 fraction makes it 9.8dp tall.
        val slot = size.width / heights.size
        heights.forEachIndexed { i, frac ->
            val half = size.height * frac / 2f
            val x = slot * i + slot / 2f
            drawLine(
                color = bars,
                start = Offset(x, size.height / 2f - half),
                end = Offset(x, size.height / 2f + half),
                strokeWidth = 2.5.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Spoken and visible name of a take's kind, shown in TakeBar.
 */
fun TakeKind.words(): String = when (this) {
    TakeKind.VOICE_COMMENT -> t("Voice comment", "\u8bed\u97f3\u8bc4\u8bba")
    TakeKind.VOICE_OVER -> t("Voice-over", "\u8bb2\u89e3")
    TakeKind.FEEDBACK -> t("Feedback video", "\u53cd\u9988\u89c6\u9891")
}

/** A moment of the clip as the composer tags it: minutes and seconds, e.g. 125 000 ms → "2:05". */
fun timeTag(ms: Long): String {
    // Negative times are clamped to 0, and whole seconds are truncated, so 125 999 ms still reads
    // "2:05".
    val s = ms.coerceAtLeast(0) / 1000
    // Minutes are not wrapped into hours: 3 725 000 ms formats as "62:05".
    return "%d:%02d".format(s / 60, s % 60)
}

/** A bare mark at the moment while nothing is written, drawn or recorded; otherwise the draft is sent. */
fun composerPill(text: String, hasDrawing: Boolean, hasTake: Boolean, replying: Boolean): ComposerPill =
    if (!replying && text.isBlank() && !hasDrawing && !hasTake) ComposerPill.MARK else ComposerPill.SEND

/** A reply must carry something (text, a drawing or a take); a new comment may be a bare mark. */
fun replyHasContent(replying: Boolean, text: String, hasDrawing: Boolean, withTake: Boolean): Boolean =
    !replying || text.isNotBlank() || hasDrawing || withTake

/** Comment text within the limits a watch picture's text has (UTF-16 chars and UTF-8 bytes). */
fun commentTextFits(text: String): Boolean = WatchPicture.validText(text)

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
    // Without a draft nothing is composed; the early return also skips installing the swipe
    // handler.
    val draft = controller.draft ?: return
    // While the draw step is open the whole panel is hidden, including the swipe-to-close area.
    if (controller.drawStepOpen) return

    // The swipe modifier comes before the padding, so the gesture covers the whole sheet including
    // its 10dp margins.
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
            // Cancelling the reply is disabled while recording or sending, so the draft's target
            // cannot change mid-operation.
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
        // Only the first matching branch shows: a live take in preview or sending comes first,
        // then a just-discarded take while idle, then an unresolved pending take.
        when {
            liveTake != null && (take.phase == TakePhase.PREVIEW || take.phase == TakePhase.SENDING) ->
                TakeBar(liveTake, controller::playPreview, controller::discardTake, take.phase == TakePhase.PREVIEW)
            take.phase == TakePhase.IDLE && take.discarded != null ->
                DiscardedBar(controller::undoDiscard)
            controller.unresolved != null ->
                PendingTakeBar(controller::recover, controller::discardPending)
        }
        // Editing the chip reuses the pencil action, the same one the draw button calls.
        draft.drawing?.let { DrawingChip(controller::removeDrawing, controller::pencil) }
        ComposerRow(controller, draft, phone)
    }
}

/**
 * Width counted per circular button when fitting the row, smaller than the Target those buttons
 * are drawn at.
 */
private val TARGET_BTN = 40.dp
// Minimum width kept for the typing field before a pill tier counts as fitting.
val ComposerFieldMin = 86.dp
// Typing width from which a fitting row counts as roomy.
val ComposerRoomyField = ComposerFieldMin + TARGET_BTN * 2
/**
 * The gap used by tighter pill tiers, both in the fitting arithmetic and in the one-row layout's
 * spacing.
 */
private val MIN_BTN_GAP = 2.dp

/**
 * Convenience overload for rows that are never replies; it counts the close button as present.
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
    // Gaps shrink to MIN_BTN_GAP for any tier other than NORMAL, matching the spacing the one-row
    // layout uses.
    val btnGap = if (pill == PillFit.NORMAL) 4.dp else MIN_BTN_GAP
    // One utility button fewer while replying.
    val circles = (if (hasTake) 1 else 3) - (if (replying) 1 else 0)
    // Two slots are added for the text field and the pill itself.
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
    // Tiers are tried in PillFit's declaration order, and the first that leaves enough room wins.
    for (pill in PillFit.entries) {
        val fieldWidth = fitComposerRowOneLine(withTake, withReply, width, pillWidth, pill)
        // The fit is returned with its first flag false, the chosen tier, whether the field is
        // under ComposerRoomyField (166dp), and the field width; the 118dp example fits but counts
        // as compact.
        if (fieldWidth >= ComposerFieldMin) return RowFit(
            false,
            pill,
            fieldWidth < ComposerRoomyField,
            fieldWidth,
        )
    }
    val fallback = PillFit.NORMAL
    var fieldWidth = width
    if (!withReply) {
        // Outside a reply, one target-size button and a 4dp gap stay beside the field.
        fieldWidth = width - TARGET_BTN - 4.dp
    }
    // This is the only return with a true first flag, and ComposerRow uses it to switch to two
    // lines.
    return RowFit(true, fallback, false, fieldWidth)
}

@Composable
private fun ReplyBar(name: String?, onCancel: () -> Unit, enabled: Boolean) {
    // The banner text takes the row's width and ellipsizes so the cancel button stays visible.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A null banner from replyBanner is shown as empty text instead of failing.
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

/**
 * Adapter used by CommentComposer: it derives replying from the draft's reply target and withTake
 * from the controller, and fixes the remaining layout arguments.
 */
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
    // The click label names the comment's moment, so accessibility services announce which time
    // the editor will open for.
    val label = t("Comment at {time}", "在 {time} 的评论", "time" to timeTag(draft.moment.ms))
    // The whole field is one button: tapping anywhere opens the editor instead of placing a
    // cursor.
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
            Spacer(Modifier.width(if (compactTag) 6.dp else 10.dp))
        }
        // Whitespace-only text counts as empty and shows the muted placeholder instead.
        val text = draft.text.takeIf { it.isNotBlank() }
        // Limited to one ellipsized line, since the full text is edited in the editor that onOpen
        // opens.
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
