/*
 * Renders the pinned schedule strip for one conversation, shown only while ScheduleMath.progress
 * reports an activity in progress for the chosen schedule. The same Column switches between a
 * compact collapsed bar and an expanded header plus animated timeline body, driven by the caller's
 * expanded flag and onToggle callback. State is owned by the caller: this code only reads the
 * PinChoice, the current time and the expansion flag, and reports taps through onToggle and
 * onPick. Both the accessibility phrase and the visible lines are built from the same stamps list
 * and progress index.
 */
package video.pose.app.ui.talk.schedule

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.chat.ScheduleMath
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** The per-conversation current-schedule strip. Draws nothing when
 *  [ScheduleMath.progress] is null. Collapsed it's a 56dp+ tappable bar with a
 *  1dp divider below; expanded it's the whole timeline with a body capped at 60%
 *  of screen height plus a collapse row. Animations respect reduce-motion. */
@Composable
fun SchedulePinned(
    choice: ScheduleMath.PinChoice,
    nowMs: Long,
    expanded: Boolean,
    manage: ScheduleManage?,
    creatorName: String?,
    onToggle: () -> Unit,
    onPick: (scheduleId: String) -> Unit,
    modifier: Modifier = Modifier,
    /** Slot drawn between the timeline and the other-schedule footnotes. */
    extra: @Composable () -> Unit = {},
) {
    val schedule = choice.shown.schedule
    // Returning here happens before BackHandler and any layout, so a schedule with no running
    // activity draws nothing and does not intercept the back button.
    val progress = ScheduleMath.progress(schedule, nowMs) ?: return
    // When reduce-motion is on, the body below appears and disappears with no transition instead
    // of expanding and fading.
    val reduce = rememberReduceMotion()

    // Back collapses the expanded panel.
    if (expanded) BackHandler(onBack = onToggle)

    Column(
        modifier = modifier.fillMaxWidth().background(Pose.surface),
    ) {
        // The header swaps instantly between the two forms; only the body beneath it is animated.
        if (expanded) {
            ExpandedHeader(
                schedule = schedule,
                nowMs = nowMs,
                manage = manage,
                creatorName = creatorName,
                onToggle = onToggle,
            )
        } else {
            // more is only the count of other candidates; it feeds the +N badge, and zero hides
            // the badge.
            CollapsedStrip(
                schedule = schedule,
                progress = progress,
                more = choice.others.size,
                onToggle = onToggle,
            )
        }
        // AnimatedVisibility keeps the body composed while its exit animation runs, so it
        // collapses smoothly under the header that has already switched.
        AnimatedVisibility(
            visible = expanded,
            enter = if (reduce) EnterTransition.None else expandVertically() + fadeIn(),
            exit = if (reduce) ExitTransition.None else shrinkVertically() + fadeOut(),
        ) {
            ExpandedBody(
                schedule = schedule,
                nowMs = nowMs,
                others = choice.others,
                onToggle = onToggle,
                onPick = onPick,
                extra = extra,
            )
        }
        // Bottom boundary divider, drawn for collapsed AND expanded.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Pose.divider))
    }
}

/** Stamp at which the current activity ends. */
private fun nextStamp(schedule: ScheduleMath.Effective, progress: ScheduleMath.Progress): String =
    ScheduleFormat.stamps(schedule)[progress.index + 1]

/** The collapsed line's full phrase: "Schedule, current, remaining, next · stamp".
 *  Also the semantics contentDescription; the visible Row is live-region-free so
 *  [ActivityAnnouncer] is the single announcement point. */
private fun describe(schedule: ScheduleMath.Effective, progress: ScheduleMath.Progress): String {
    // A null next means the current activity is the last one, so the phrase switches to the
    // schedule's end time.
    val nextAct = progress.next
    // The stamp lookup at progress.index + 1 needs the stamp list to reach one past the current
    // activity, which for the last activity is the end stamp.
    val nextTime = nextStamp(schedule, progress)
    val nextPart = if (nextAct == null) {
        t("Ends {time}", "{time} \u7ed3\u675f", "time" to nextTime)
    } else {
        t(
            "Next: {name} \u00b7 {time}",
            "\u4e0b\u4e00\u9879\uff1a{name} \u00b7 {time}",
            "name" to nextAct.name,
            "time" to nextTime,
        )
    }
    // The phrase built here is the same one CollapsedStrip shows on its Next line, so wording
    // changes must be made in both places to keep speech and screen in step.
    return t(
        "Schedule, {current}, {left}, {next}",
        "\u65e5\u7a0b\uff0c{current}\uff0c{left}\uff0c{next}",
        "current" to progress.current.name,
        "left" to ScheduleFormat.left(progress.remainingMinutes),
        "next" to nextPart,
    )
}

/** Collapsed state: a 4dp primary leading edge bar, "current activity" left +
 *  "X left" right on one line (two lines at fontScale >= 1.5f), the "Next …" line
 *  below, a "+N" badge + chevron on the end. The whole row toggles expansion,
 *  56dp minimum height, activity facts merged into one TalkBack reading. */
@Composable
private fun CollapsedStrip(
    schedule: ScheduleMath.Effective,
    progress: ScheduleMath.Progress,
    more: Int,
    onToggle: () -> Unit,
) {
    // Font scale 1.5 or above moves the remaining time to its own line; at 1.3 the name and
    // remaining time share one row.
    val bigText = LocalDensity.current.fontScale >= 1.5f
    val a11y = describe(schedule, progress)
    // The announcer sits in the Box beside the Row rather than inside it, so its live region is
    // not folded into the Row's merged semantics node.
    Box {
        ActivityAnnouncer(progress.current.name)
        // IntrinsicSize.Min makes the Row as tall as its tallest child, which lets the 4dp edge
        // bar fill that height; the 56dp minimum keeps a large tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .heightIn(min = 56.dp)
                .clickable(onClick = onToggle)
                .semantics(mergeDescendants = true) {
                    this.role = Role.Button
                    // The Row's own description carries the full describe phrase, so TalkBack
                    // reads one sentence for the whole tappable strip.
                    contentDescription = a11y
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.width(4.dp).fillMaxHeight().background(Pose.primary))
            // weight(1f) gives the text column only the width left after the optional badge and
            // the 48dp chevron box.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp, top = 6.dp, bottom = 6.dp),
            ) {
                // Builds the same next-activity or end-time phrase as describe, from the same
                // stamp lookup.
                val nextAct = progress.next
                val nextTime = nextStamp(schedule, progress)
                val nextLine = if (nextAct == null) t("Ends {time}", "{time} \u7ed3\u675f", "time" to nextTime)
                    else t(
                        "Next: {name} \u00b7 {time}",
                        "\u4e0b\u4e00\u9879\uff1a{name} \u00b7 {time}",
                        "name" to nextAct.name,
                        "time" to nextTime,
                    )
                // Large-text layout: the activity name may wrap to two lines and the remaining
                // time gets its own line.
                if (bigText) {
                    // Two-line collapsed: activity on line one + the remaining
                    // time on line two.
                    Text(
                        text = progress.current.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = Pose.textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The tnum font feature requests tabular figures, so digits keep equal width
                    // and the remaining time does not shift as it counts down.
                    Text(
                        text = ScheduleFormat.left(progress.remainingMinutes),
                        style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                        color = Pose.textSecondary,
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) makes the name take only the space the remaining-time text
                        // leaves, so the name is ellipsized instead of the time.
                        Text(
                            text = progress.current.name,
                            style = MaterialTheme.typography.titleSmall,
                            color = Pose.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = ScheduleFormat.left(progress.remainingMinutes),
                            style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                            color = Pose.textSecondary,
                        )
                    }
                }
                // Allows up to three lines at large font scale so the next activity's name is less
                // likely to be cut off.
                Text(
                    text = nextLine,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Pose.textSecondary,
                    maxLines = if (bigText) 3 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // For example, two other active schedules show a +2 badge; the count is also what
            // tapping to expand reveals as footnotes.
            if (more > 0) {
                // Count of other active schedules.
                Text(
                    text = "+$more",
                    style = MaterialTheme.typography.labelMedium,
                    color = Pose.textTertiary,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
            // The 48dp box sizes the chevron slot; the icon has no description and no click of its
            // own because the Row handles both.
            Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Rounded.ExpandMore,
                    contentDescription = null,
                    tint = Pose.textSecondary,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
    }
}

/** Expanded header: the collapsed line's 4dp primary leading edge bar, the
 *  TITLE-sized schedule title, the "start – end" range, the creator line, and the
 *  ⋯ menu. */
@Composable
private fun ExpandedHeader(
    schedule: ScheduleMath.Effective,
    nowMs: Long,
    manage: ScheduleManage?,
    creatorName: String?,
    onToggle: () -> Unit,
) {
    // Keying on nowMs recomputes the stamps on every new time value, not only when the schedule
    // changes.
    val stamps = remember(schedule, nowMs) { ScheduleFormat.stamps(schedule) }
    // A null creator line omits the third text line entirely.
    val creator = remember(schedule, creatorName, nowMs) { ScheduleFormat.creatorLine(schedule, creatorName) }
    // IntrinsicSize.Min again lets the leading bar stretch to the height of the text column.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        Box(modifier = Modifier.width(4.dp).fillMaxHeight().background(Pose.primary))
        // clickable is applied before padding, so the padded margin around the text is part of the
        // tap target.
        Column(
            modifier = Modifier
                .weight(1f)
                // The whole header text column collapses, the range line too.
                .clickable(onClick = onToggle)
                .padding(start = 12.dp, top = 10.dp, end = 8.dp, bottom = 6.dp),
        ) {
            Text(
                text = schedule.title,
                style = MaterialTheme.typography.titleMedium,
                color = Pose.textPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The range runs from the first stamp to the last; first() and last() throw on an
            // empty stamp list.
            Text(
                text = "${stamps.first()} \u2013 ${stamps.last()}",
                style = MaterialTheme.typography.bodyMedium,
                color = Pose.textSecondary,
            )
            if (creator != null) {
                Text(
                    text = creator,
                    style = MaterialTheme.typography.bodySmall,
                    color = Pose.textTertiary,
                )
            }
        }
        // The menu sits outside the clickable column, so tapping it does not toggle expansion;
        // without manage no menu is shown.
        if (manage != null) ScheduleMoreButton(manage)
    }
}

/** Expanded body: the full timeline (capped at 60% of screen height, scrolling
 *  past that), the [extra] slot, tappable "Also active" footnotes for other
 *  active schedules (up to 2 lines each), then the collapse row (chevron-up at
 *  the end). */
@Composable
private fun ExpandedBody(
    schedule: ScheduleMath.Effective,
    nowMs: Long,
    others: List<ScheduleMath.Candidate>,
    onToggle: () -> Unit,
    onPick: (scheduleId: String) -> Unit,
    extra: @Composable () -> Unit,
) {
    // Recomputed on each composition of the body, unlike the header's remembered copy.
    val stamps = ScheduleFormat.stamps(schedule)
    // The marks are indexed in parallel with the activities and stamps below.
    val marks = timelineMarks(schedule, nowMs)
    // A screen 800dp tall caps the timeline at 480dp; taller timelines scroll inside the
    // LazyColumn.
    val maxBody = (LocalConfiguration.current.screenHeightDp * 0.6f).dp

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        LazyColumn(
            modifier = Modifier
                .heightIn(max = maxBody)
                .padding(start = 16.dp, end = 16.dp),
        ) {
            // stamps[i] and marks[i] are read by activity position, so both lists need at least as
            // many entries as schedule.activities.
            itemsIndexed(schedule.activities) { i, activity ->
                ActivityItem(
                    activity = activity,
                    stamp = stamps[i],
                    mark = marks[i],
                )
            }
        }
        // The extra slot is placed after the timeline and before the other-schedule footnotes.
        extra()
        others.forEach { alt ->
            val altProgress = ScheduleMath.progress(alt.schedule, nowMs)
            val altStamps = ScheduleFormat.stamps(alt.schedule)
            // With no activity in progress the footnote shows the schedule's last stamp; otherwise
            // it shows the stamp after the current activity, e.g. index 1 reads altStamps[2].
            val altStamp = altStamps[if (altProgress == null) altStamps.lastIndex else altProgress.index + 1]
            // Each footnote row is at least 48dp tall and passes its candidate's id to onPick when
            // tapped.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable { onPick(alt.id) }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = t(
                        "Also active: {name} \u00b7 {time}",
                        "\u540c\u65f6\u8fdb\u884c\uff1a{name} \u00b7 {time}",
                        "name" to alt.schedule.title,
                        "time" to altStamp,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Pose.textSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The collapse control is pushed to the end edge, under the timeline and footnotes.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The icon carries no description, so this Box supplies the spoken label for the
            // collapse action.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clickable(onClick = onToggle)
                    .semantics { contentDescription = t("Collapse", "\u6536\u8d77") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.ExpandLess, contentDescription = null, tint = Pose.textSecondary, modifier = Modifier.size(24.dp))
            }
        }
        // No bottom divider here: the caller draws one boundary divider that the
        // collapsed strip shares.
    }
}

/** Invisible 1dp polite live region carrying the current activity name, so a
 *  change of activity is announced while normal ticks stay silent. */
@Composable
private fun ActivityAnnouncer(name: String) {
    // The Box has no background, so it is not visibly drawn; the polite live region announces only
    // when the description changes, which happens when the activity name changes, not when the
    // remaining time ticks.
    Box(
        Modifier
            .size(1.dp)
            .semantics {
                contentDescription = name
                liveRegion = LiveRegionMode.Polite
            },
    )
}
