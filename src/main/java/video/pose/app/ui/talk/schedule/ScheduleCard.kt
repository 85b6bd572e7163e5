/*
 * Renders a schedule as a rounded card in Jetpack Compose. ScheduleCard asks ScheduleMath for the
 * schedule's state at nowMs once, then uses that one value to pick colours and strikethrough, to
 * decide whether the ⋮ menu and the Details row appear, and to choose which StateLine variant to
 * draw. ScheduleMoreButton keeps its own open flag and closes the menu before forwarding to
 * ScheduleManage. The card holds no state of its own, so it only moves between upcoming, active
 * and completed when the caller recomposes it with a newer nowMs.
 */
package video.pose.app.ui.talk.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import video.pose.app.chat.ScheduleMath
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** ⋮ button opening a menu with the two schedule actions. */
@Composable
fun ScheduleMoreButton(manage: ScheduleManage, modifier: Modifier = Modifier) {
    // The remembered flag survives recomposition but starts false again whenever the button
    // re-enters the composition.
    var open by remember { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The 48dp box gives a full touch target around a 22dp icon; the icon has no description
        // because this box's semantics supply it.
        Box(
            Modifier.size(48.dp).clip(RoundedCornerShape(24.dp)).clickable { open = true }
                .semantics { contentDescription = t("Schedule options", "日程选项") },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.MoreVert, null, Modifier.size(22.dp), tint = Pose.textSecondary) }
        // Dismissing by tapping outside only closes the menu and calls neither action.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            MenuItem(
                t("Edit start time", "修改开始时间"),
                color = Pose.textPrimary,
                onClick = {
                    open = false
                    manage.onEditStart()
                },
            )
            // The theme's error colour marks cancelling apart from the neutral edit item.
            MenuItem(
                t("Cancel schedule…", "取消日程…"),
                color = MaterialTheme.colorScheme.error,
                onClick = {
                    open = false
                    manage.onCancel()
                },
            )
        }
    }
}

/**
 * Card showing a schedule's title, time range and current state.
 *
 * A null [manage] hides the ⋮ menu, which is otherwise shown only while the schedule is
 * upcoming or active. [onDetails] handles the Details button, shown unless cancelled;
 * [onLongPress] handles the long-press and is also offered as the "Menu" accessibility action.
 */
@Composable
fun ScheduleCard(
    schedule: ScheduleMath.Effective,
    own: Boolean,
    nowMs: Long,
    manage: ScheduleManage?,
    onDetails: () -> Unit,
    onLongPress: (() -> Unit)? = null,
) {
    // Computing the state once and passing it to StateLine keeps the title styling, menu, footer
    // and status text consistent within one recomposition.
    val sState = ScheduleMath.state(schedule, nowMs)
    val cancelled = sState == ScheduleMath.State.CANCELLED
    // Resolved before the semantics block so the action label is a plain string captured by the
    // lambda.
    val moreDescription = t("Menu", "菜单")
    val shape = RoundedCornerShape(14.dp)
    // The user's own schedules get the primary tint and border; others use neutral surface
    // colours.
    val tint = if (own) Pose.primaryTint else Pose.surface
    val border = if (own) Pose.primary else Pose.surfaceBorder

    // combinedClickable requires an onClick, so an empty one is passed: taps on the card body do
    // nothing and only long presses call onLongPress.
    val longPress =
        if (onLongPress != null) {
            Modifier
                .combinedClickable(onClick = {}, onLongClick = onLongPress, hapticFeedbackEnabled = false)
                .semantics {
                    // Screen-reader users who cannot long-press reach the same callback through
                    // this named action; returning true reports it as handled.
                    customActions =
                        listOf(
                            CustomAccessibilityAction(moreDescription) {
                                onLongPress()
                                true
                            },
                        )
                }
        } else {
            // Without onLongPress the card gets no click handling or extra semantics at all.
            Modifier
        }

    // Modifier order matters: clip precedes background so the tint follows the rounded shape, and
    // longPress sits before padding so the whole card, padding included, responds to the press.
    Column(
        Modifier
            .widthIn(max = 300.dp)
            .clip(shape)
            .background(tint)
            .border(1.5.dp, border, shape)
            .then(longPress)
            .padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 0.dp),
    ) {
        Row {
            // weight(1f) gives the text the remaining width, keeping the ⋮ button or spacer pinned
            // to the right edge.
            Column(Modifier.weight(1f).padding(top = 4.dp)) {
                Text(
                    schedule.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (cancelled) Pose.textDisabled else Pose.textPrimary,
                    textDecoration = if (cancelled) TextDecoration.LineThrough else null,
                )
                // The end time is derived by ScheduleMath rather than read from the schedule, and
                // nowMs is passed along, so the text may change as time passes.
                val range =
                    ScheduleFormat.range(
                        schedule.startMs,
                        ScheduleMath.endMs(schedule),
                        nowMs,
                    )
                Text(
                    range,
                    color = if (cancelled) Pose.textDisabled else Pose.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.size(2.dp))
                StateLine(schedule, sState)
            }
            // Completed and cancelled schedules cannot be managed, so they get an 8dp spacer
            // instead, which adds to the column's small 4dp end padding.
            if (manage != null &&
                (
                    sState == ScheduleMath.State.UPCOMING ||
                        sState == ScheduleMath.State.ACTIVE
                )
            ) {
                ScheduleMoreButton(manage)
            } else {
                Spacer(Modifier.width(8.dp))
            }
        }
        // The column has zero bottom padding, so a cancelled card, which loses the Details row,
        // needs this spacer to keep space below the status line.
        if (!cancelled) {
            // The 48dp minimum height doubles as the card's bottom spacing; clipping before
            // clickable bounds the ripple to the rounded shape.
            Row(
                Modifier.heightIn(min = 48.dp).clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onDetails).padding(end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    t("Details", "详情"),
                    color = Pose.primary,
                    style = MaterialTheme.typography.labelLarge,
                    )
            }
        } else {
            Spacer(Modifier.size(10.dp))
        }
    }
}

@Composable
private fun StateLine(schedule: ScheduleMath.Effective, state: ScheduleMath.State) {
    when (state) {
        // Only upcoming schedules summarise their activities via ScheduleFormat.meta.
        ScheduleMath.State.UPCOMING ->
            Text(
                ScheduleFormat.meta(schedule.activities),
                color = Pose.textTertiary,
                style = MaterialTheme.typography.bodyMedium,
                )
        // The active state uses the primary colour and a label style so it stands out from the
        // muted states.
        ScheduleMath.State.ACTIVE ->
            Text(
                t("In progress", "进行中"),
                color = Pose.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        ScheduleMath.State.COMPLETED ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no description because the adjacent text already states completion.
                Icon(
                    Icons.Rounded.Check,
                    null,
                    Modifier.size(16.dp),
                    tint = Pose.textTertiary,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    t("Completed", "已结束"),
                    color = Pose.textTertiary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        ScheduleMath.State.CANCELLED ->
            Text(
                t("Cancelled", "已取消"),
                color = Pose.textDisabled,
                style = MaterialTheme.typography.bodyMedium,
                    )
    }
}
