/*
 * Renders one chat action card in Compose from an ActionCardUi, with every string coming from
 * SupportCopy and every color from Pose. ActionCardView lays out the column and picks the tail by
 * the card's class: confirm cards get ConfirmTail, and other cards get UndoRow when undo is
 * possible or a done card is busy. CardHead turns the render state into a mark and a state line.
 * CardButton and the body and small helpers share button and text styling. Each tap is forwarded
 * to ActionCardTaps along with the card it belongs to.
 */
package video.pose.app.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.support.ActionClass
import video.pose.app.support.ActionCardUi
import video.pose.app.support.CardRender
import video.pose.app.ui.support.SupportCopy
import video.pose.app.ui.theme.Pose

/**
 * A card for one action: a title with a done or failed mark, one line of state, the setting and
 * its value, then either the confirm block (confirm cards) or the undo link.
 */

/** Test tag on the card's root column. */
const val ACTION_CARD_TAG = "action-card"

/**
 * The column hosts the head, the setting lines and at most one tail; a confirm-class card never
 * reaches UndoRow, whatever its undo flags say.
 */
@Composable
fun ActionCardView(ui: ActionCardUi, taps: ActionCardTaps, modifier: Modifier = Modifier) {
    val card = ui.card
    val shape = RoundedCornerShape(Pose.cardRadius)

    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Pose.surface)
            .border(BorderStroke(1.dp, Pose.surfaceBorder), shape)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag(ACTION_CARD_TAG)
            // Direct actions are announced as done by the assistant.
            .semantics {
                // Only DIRECT cards get a content description here; cards of other classes keep
                // whatever semantics their child texts provide.
                if (card.cls == ActionClass.DIRECT) {
                    contentDescription = SupportCopy.byAi()
                }
            },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CardHead(ui)

        // The setting and its value; without a setting label, the targets are listed instead.
        val label = SupportCopy.settingLabel(card)
        // A null label switches to one secondary line per target, so an empty target list with no
        // label leaves just the head and, if present, the value.
        if (label != null) {
            Text(label, color = Pose.textSecondary, style = small())
        } else {
            card.target.forEach { Text(it, color = Pose.textSecondary, style = small()) }
        }
        // A null summary draws no value line; otherwise the value goes through settingValue only
        // when a setting label was found, and is shown raw beside a target list.
        card.summary?.let { value ->
            val shown = if (label != null) SupportCopy.settingValue(value) else value
            Text(shown, color = Pose.textPrimary, style = body())
        }

        // A confirm card whose render state is not open gets an empty ConfirmTail and no undo row,
        // so a confirmed or failed confirm card ends at its value line.
        if (card.cls == ActionClass.CONFIRM) {
            ConfirmTail(ui, taps)
        } else if (ui.canUndo || ui.render == CardRender.DONE && ui.busy) {
            UndoRow(ui, taps)
        }
    }
}

/**
 * The head row holds an optional mark icon, the title, and a state line joined by a middle dot.
 */
@Composable
private fun CardHead(ui: ActionCardUi) {
    val render = ui.render
    // Done and failed cards carry a mark before the title.
    val dot = when (render) {
        CardRender.DONE -> "✓"       // ✓
        CardRender.FAILED -> "✕"     // ✕
        else -> null
    }
    // A pending confirm card shows no state line.
    val quiet = ui.card.cls == ActionClass.CONFIRM && render == CardRender.PENDING
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The dot string is used only as a flag for the icon; the glyph itself is never drawn, and
        // the Check or Close icon stands in its place.
        if (dot != null) {
            Icon(
                imageVector = if (render == CardRender.DONE) Icons.Rounded.Check else Icons.Rounded.Close,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (render == CardRender.DONE) Pose.primary else Pose.recordDot,
            )
            Spacer(Modifier.width(6.dp))
        }
        // The title takes the free width without forcing it; the state line follows.
        Text(
            text = SupportCopy.tool(ui.card),
            modifier = Modifier.weight(1f, fill = false),
            color = Pose.textPrimary,
            style = body().copy(fontWeight = FontWeight.SemiBold),
        )
        if (!quiet) {
            Text(
                " · ${SupportCopy.state(render, ui.card)}",
                color = stateColor(render),
                style = small(),
            )
        }
    }
}

/**
 * WRONG_DEVICE shares the failure color with FAILED; every other state, pending included, falls
 * back to secondary text.
 */
@Composable
private fun stateColor(render: CardRender): Color = when (render) {
    CardRender.DONE -> Pose.primary
    CardRender.FAILED, CardRender.WRONG_DEVICE -> Pose.recordDot
    else -> Pose.textSecondary
}

/** The open confirm block: why, audience, expiry, then the cancel and confirm buttons. */
@Composable
private fun ConfirmTail(ui: ActionCardUi, taps: ActionCardTaps) {
    val card = ui.card
    // Only these three states leave the block open; any other state returns before drawing why,
    // audience, expiry or buttons.
    val open = ui.render == CardRender.PENDING ||
        ui.render == CardRender.ASK_AGAIN ||
        ui.render == CardRender.WRONG_DEVICE
    if (!open) return

    SupportCopy.why(card)?.let { Text(it, color = Pose.textPrimary, style = body()) }
    card.audience?.let { Text(it, color = Pose.textSecondary, style = small()) }
    Text(SupportCopy.expires(), color = Pose.textTertiary, style = small())

    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons take equal weight, so they split the row evenly however long their labels
        // are.
        CardButton(
            text = SupportCopy.cancel(),
            filled = null,
            enabled = ui.canCancel,
            modifier = Modifier.weight(1f),
        ) { taps.cancel(card) }
        // The confirm label follows the render state.
        val label = when (ui.render) {
            CardRender.WRONG_DEVICE -> SupportCopy.wrongDevice()
            CardRender.ASK_AGAIN -> SupportCopy.askAgain()
            else -> SupportCopy.verb(card)
        }
        CardButton(
            text = label,
            filled = if (SupportCopy.destructive(card)) Pose.recordDot else Pose.primary,
            enabled = ui.canConfirm,
            modifier = Modifier.weight(1f),
        ) { taps.confirm(card) }
    }
}

/** Right-aligned undo link, enabled while the card can still be undone. */
@Composable
private fun UndoRow(ui: ActionCardUi, taps: ActionCardTaps) {
    // The link sits at the row's end with a 56dp minimum height; while canUndo is false it stays
    // visible in secondary color but ignores taps.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            SupportCopy.undo(),
            modifier = Modifier
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(
                    enabled = ui.canUndo,
                    role = Role.Button,
                ) { taps.undo(ui.card) }
                .padding(horizontal = 12.dp, vertical = 17.dp),
            color = if (ui.canUndo) Pose.primary else Pose.textSecondary,
            style = body().copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/** A pill button. `filled == null` draws the outline. */
@Composable
private fun CardButton(
    text: String,
    filled: Color?,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The background is filled only when a fill color is given and the button is enabled; a
    // disabled filled button falls back to the same transparent, outlined look as the outline
    // style.
    Box(
        modifier = modifier
            .heightIn(min = 56.dp) // touch floor
            .clip(CircleShape)
            .background(if (filled != null && enabled) filled else Color.Transparent)
            .then(
                if (filled == null || !enabled) {
                    Modifier.border(BorderStroke(1.dp, Pose.surfaceBorder), CircleShape)
                } else {
                    Modifier
                },
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = when {
                // Text color follows the same split: on-primary over a fill, primary text on an
                // enabled outline, secondary when disabled.
                filled != null && enabled -> Pose.onPrimary
                enabled -> Pose.textPrimary
                else -> Pose.textSecondary
            },
            // The theme's labelLarge, unchanged.
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

/**
 * Body text is the theme's bodyLarge pinned to 15sp on 22sp lines; it reads MaterialTheme, so it
 * must be called from composition.
 */
@Composable
private fun body(): TextStyle = MaterialTheme.typography.bodyLarge.copy(
    fontSize = 15.sp,
    lineHeight = 22.sp,
)

/**
 * Small text is the theme's bodySmall pinned to 13sp on 18sp lines, used for state, setting
 * labels, targets, audience and expiry.
 */
@Composable
private fun small(): TextStyle = MaterialTheme.typography.bodySmall.copy(
    fontSize = 13.sp,
    lineHeight = 18.sp,
)
