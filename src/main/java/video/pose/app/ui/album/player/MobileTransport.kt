/*
 * Draws the mobile player's transport bar as a row of five slots: tools or an empty spacer, step
 * back, play/pause, step forward, and a fifth slot that shows stop while recording and otherwise
 * join, comment or a spacer depending on ui.caps. StepSlot's hold gesture writes the hold
 * direction and frame count into MobileSheets. MobileTransport reads those two fields back through
 * holdReadout and shows the result as a chip floating above the row. Every slot uses TransportSlot
 * as its size and sets its own semantics. MobileRailSlot reserves a strip of fixed height for
 * optional content.
 */
package video.pose.app.ui.album.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PersonAddAlt
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.ui.album.TransportPlayButton
import video.pose.app.ui.calls.LocalHeldPlay
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * The extra 8.dp covers the Row's 4.dp top and bottom padding.
 */
val MobileTransportHeight = TransportSlot + 8.dp

/**
 * Fixed height of MobileRailSlot, so the rail takes the same space whether its content is null or
 * not.
 */
val MobileRailHeight = 52.dp

@Composable
fun MobileTransport(ui: MobilePlayerUi, sheets: MobileSheets, modifier: Modifier = Modifier, light: Boolean = false) {
    // The Box lets the hold chip overlap the row. Its -30.dp offset draws it above the bar, so
    // MobileTransportHeight leaves room only for the Row.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Chip above the transport showing the current step-hold readout
        holdReadout(sheets.holdDirection, sheets.holdFrames)?.let { text ->
            Text(
                text, color = Pose.onVideo, style = MaterialTheme.typography.labelLarge, maxLines = 1,
                modifier = Modifier.align(Alignment.TopCenter).offset(y = (-30).dp)
                    .background(Pose.videoChip, RoundedCornerShape(14.dp))
                    .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 3.dp)
                    .semantics(mergeDescendants = false) { contentDescription = text }
            )
        }
        // SpaceEvenly together with spacer Boxes of TransportSlot size keeps the five positions
        // fixed. Play stays centred even when tools or slot 5 is hidden.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tools is hidden while recording or when landToolsAllowed rejects the current chrome.
            // A same-size empty Box then holds its place.
            if (ui.caps.tools && !ui.recording && landToolsAllowed(sheets.chrome))
                SlotButton(Icons.Outlined.Edit, t("Tools", "工具"), ui.enabled, light) {
                    // Copying the nullable callback to a local lets it be smart-cast. Without an
                    // onTools handler, the tap falls back to setting sheets.tools.
                    val onTools = ui.onTools
                    if (onTools != null) onTools() else sheets.tools = true
                }
            else
                Box(Modifier.size(TransportSlot))
            StepSlot(-1, ui, sheets, light = light)
            PlaySlot(ui)
            StepSlot(1, ui, sheets, light = light)
            // Recording takes over slot 5 whatever caps.slot5 says. Stop is always enabled and
            // always tinted recordDot.
            if (ui.recording)
                SlotButton(
                    Icons.Rounded.Stop,
                    t("Stop", "停止"),
                    enabled = true,
                    light,
                    tint = Pose.recordDot,
                    onClick = ui.onStop
                )
            else when (ui.caps.slot5) {
                // Join ignores ui.enabled and is always clickable. Any slot5 value other than JOIN
                // or NONE gives Comment, which needs both ui.enabled and caps.canComment.
                MobileCaps.Slot5.JOIN -> SlotButton(Icons.Rounded.PersonAddAlt, t("Join", "加入"), true, light, onClick = ui.onJoin)
                MobileCaps.Slot5.NONE -> Box(Modifier.size(TransportSlot))
                else -> SlotButton(Icons.Outlined.AddComment, t("Comment", "评论"), ui.enabled && ui.caps.canComment, light, onClick = ui.onComment)
            }
        }
    }
}

/**
 * Colour order: an explicit tint wins even when disabled; otherwise disabled gives textDisabled,
 * then light gives onVideo, else textPrimary.
 */
@Composable
private fun SlotButton(icon: ImageVector, label: String, enabled: Boolean, light: Boolean, tint: Color? = null, onClick: () -> Unit) {
    val color = tint ?: if (!enabled) Pose.textDisabled else if (light) Pose.onVideo else Pose.textPrimary
    // With enabled false, clickable still draws the button but ignores taps. The label serves as
    // both click label and content description.
    Column(
        modifier = Modifier
            .size(TransportSlot)
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, role = Role.Button, onClickLabel = label, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = label },
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
    ) {
        // The null description keeps the icon from repeating the label that the Column already
        // announces.
        Icon(icon, null, Modifier.size(28.dp), tint = color)
        Text(
            label, color = color, style = MaterialTheme.typography.labelSmall, maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Only the sign of direction is tested for the icon and labels. The value itself is passed to
 * onStep, so -1 steps one frame back.
 */
@Composable
fun StepSlot(direction: Int, ui: MobilePlayerUi, sheets: MobileSheets, slot: Dp = TransportSlot, light: Boolean = false) {
    val back = direction < 0
    val label = if (back) t("Step back one frame", "后退一帧") else t("Step forward one frame", "前进一帧")
    // The 10-frame jump action is always added. A comment-navigation action is added only when the
    // matching onPrevComment or onNextComment is non-null.
    val stepActions = buildList {
        add(
            CustomAccessibilityAction(
                if (back) t("Back 10 frames", "后退 10 帧")
                else t("Forward 10 frames", "前进 10 帧")
            ) {
                // direction * 10 turns -1 into onStep(-10) and 1 into onStep(10). Returning true
                // reports the action as handled.
                ui.onStep(direction * 10); true
            }
        )
        (if (back) ui.onPrevComment else ui.onNextComment)?.let { onComment ->
            add(
                CustomAccessibilityAction(
                    if (back) t("Previous comment", "上一条评论")
                    else t("Next comment", "下一条评论")
                ) {
                    onComment(); true
                }
            )
        }
    }
    // Taps come through stepHold, not clickable, so the button role, click and disabled state are
    // declared here by hand. When disabled, the slot is marked disabled and gets no custom
    // actions.
    val base = Modifier.size(slot).clip(CircleShape).semantics(mergeDescendants = false) {
        contentDescription = label
        role = Role.Button
        if (ui.enabled) onClick { ui.onStep(direction); true } else disabled()
        if (ui.enabled) customActions = stepActions
    }
    // While held, the hold reports the frames stepped so far in this direction
    Box(modifier = base.stepHold(direction, ui.enabled, ui.stepHost, sheets.holdToken, { ui.onStep(it) }) { frames ->
        sheets.holdDirection = direction
        // These two writes are what MobileTransport's chip reads through holdReadout.
        sheets.holdFrames = frames
    }, contentAlignment = Alignment.Center) {
        // Slots smaller than TransportSlot get the smaller 28.dp icon.
        Icon(
            if (back) Icons.Rounded.SkipPrevious else Icons.Rounded.SkipNext,
            null, Modifier.size(if (slot < TransportSlot) 28.dp else 34.dp),
            tint = if (ui.enabled) (if (light) Pose.onVideo else Pose.textPrimary) else Pose.textDisabled
        )
    }
}

/**
 * When LocalHeldPlay supplies a value, the slot wraps TransportPlayButton in a centred box of the
 * slot size and returns early. None of the styling below is applied in that case.
 */
@Composable
fun PlaySlot(ui: MobilePlayerUi, slot: Dp = TransportSlot) {
    val held = LocalHeldPlay.current
    if (held != null) {
        Box(Modifier.size(slot), contentAlignment = Alignment.Center) { TransportPlayButton(ui.playing, ui.enabled, ui.onPlay) }
        return
    }
    // The label follows ui.playing, so screen readers announce the action a tap will take.
    val playLabel = if (ui.playing) t("Pause", "暂停") else t("Play", "播放")
    Box(
        modifier = Modifier
            .sizeIn(minWidth = slot, minHeight = slot)
            .size(slot)
            .clip(CircleShape)
            .background(if (ui.enabled) Pose.gold else Pose.sunken)
            .border(2.5.dp, if (ui.enabled) Pose.goldEdge else Pose.divider, CircleShape)
            .clickable(enabled = ui.enabled, role = Role.Button, onClick = ui.onPlay)
            .semantics(mergeDescendants = false) { contentDescription = playLabel },
        contentAlignment = Alignment.Center
    ) {
        // As in StepSlot, slots smaller than TransportSlot get a 28.dp icon, otherwise 36.dp.
        Icon(
            if (ui.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            null, Modifier.size(if (slot < TransportSlot) 28.dp else 36.dp),
            tint = if (ui.enabled) Pose.onGold else Pose.textDisabled
        )
    }
}

/**
 * The content is placed at the start edge, vertically centred. When content is null, the slot
 * still takes the full width at MobileRailHeight.
 */
@Composable
fun MobileRailSlot(content: (@Composable () -> Unit)? = null) {
    Box(
        Modifier.fillMaxWidth().height(MobileRailHeight),
        contentAlignment = Alignment.CenterStart
    ) { content?.invoke() }
}
