/*
 * Compose building blocks for a schedule screen: a tappable value row, a timeline of activity
 * rows, a divider and a reduce-motion check. ScheduleTimeline takes an effective schedule, gets
 * time stamps from ScheduleFormat and marks from timelineMarks, then draws one ScheduleTimelineRow
 * per activity, reading both lists by the activity's index. Each row turns its mark and struck
 * flag into a glyph, colors, weight and strikethrough, and gives screen readers one merged
 * description. rememberReduceMotion stands apart from the timeline and only reads a system
 * setting.
 */
package video.pose.app.ui.talk.schedule

import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.ScheduleMath
import video.pose.app.ui.theme.Pose

/**
 * Reduce-motion read from the system animator scale (0 = animations
 * disabled). Remembered per content resolver; falls back to false when the
 * setting can't be read.
 */
@Composable
fun rememberReduceMotion(): Boolean {
    val context = LocalContext.current
    // The setting is read once per content resolver; changing it while this stays composed does
    // not trigger a new read. A missing setting defaults to 1f, which counts as not reduced, and
    // any exception thrown by the read yields false.
    return remember(context.contentResolver) {
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
}

/**
 * One tappable row for an editable value: label above the current value,
 * a meta line below, and a chevron affordance.
 */
@Composable
fun ScheduleValueRow(
    label: String,
    value: String,
    meta: String,
    onClick: () -> Unit,
) {
    // Clip comes before clickable so the ripple follows the rounded corners, and padding comes
    // after clickable so the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight gives the text column all remaining width, keeping the chevron at the trailing
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium, color = Pose.textSecondary)
            Text(value, style = MaterialTheme.typography.bodyLarge, color = Pose.textPrimary)
            Text(meta, style = MaterialTheme.typography.bodyMedium, color = Pose.textTertiary)
        }
        // The chevron is decorative, so it has no description; the three texts carry the meaning.
        Icon(
            Icons.Rounded.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Pose.textSecondary,
        )
    }
}

/**
 * One schedule row: optional marker, time, activity name and duration.
 * State is shown by marker shape, weight and color; a struck row is muted
 * and crossed out.
 */
@Composable
fun ScheduleTimelineRow(
    activity: ChatSchedule.Activity,
    time: String,
    mark: TimelineMark,
    struck: Boolean,
) {
    val isCurrent = mark == TimelineMark.CURRENT
    val isDone = mark == TimelineMark.DONE
    // Struck wins over done: a struck done row uses the disabled color, not the tertiary one.
    val nameColor = when {
        struck -> Pose.textDisabled
        isDone -> Pose.textTertiary
        else -> Pose.textPrimary
    }
    val strike = if (struck) TextDecoration.LineThrough else null
    // With mergeDescendants below, this string becomes the whole row's spoken description, so it
    // must repeat time, name, duration and state.
    val rowContext = ScheduleFormat.rowDescription(
        time,
        activity.name,
        ScheduleFormat.activity(activity.minutes),
        ScheduleFormat.stateWord(mark, struck),
    )
    // The time column grows with the font scale, capped at 112.dp.
    val displayScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // The scale is clamped to at least 1, so the column is never narrower than 62dp. For example,
    // a font scale of 1.3 gives 80.6dp, while 2.0 gives 124 and is capped to 112dp.
    val timeWidth = (62 * displayScale).coerceAtMost(112f).dp
    // A font scale of exactly 1.5 already counts as large text.
    val largeText = displayScale >= 1.5f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .semantics(mergeDescendants = true) {
                contentDescription = rowContext
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The marker slot is only shown when the row carries a mark.
        if (mark != TimelineMark.NONE) {
            Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                TimelineGlyph(mark = mark, struck = struck)
            }
            Spacer(Modifier.width(8.dp))
        }
        // The time is in the primary color only for a current row that is not struck; struck rows
        // use the disabled color, and the semibold weight follows the current mark even when
        // struck.
        Text(
            time,
            modifier = Modifier.width(timeWidth),
            style = MaterialTheme.typography.bodyMedium,
            color = if (isCurrent && !struck) Pose.primary else if (struck) Pose.textDisabled else Pose.textSecondary,
            fontWeight = if (isCurrent) FontWeight.SemiBold else null,
            textDecoration = strike,
        )
        // At a ≥ 1.5× font scale the duration wraps under the name instead
        // of sharing its line.
        if (largeText) {
            // In this layout the name has no line limit, so long names wrap fully instead of being
            // ellipsized.
            Column(modifier = Modifier.weight(1f).padding(vertical = 4.dp)) {
                Text(
                    activity.name,
                    style = MaterialTheme.typography.bodyLarge,
                    color = nameColor,
                    fontWeight = if (isCurrent) FontWeight.SemiBold else null,
                    textDecoration = strike,
                )
                Text(
                    ScheduleFormat.activity(activity.minutes),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (struck) Pose.textDisabled else Pose.textTertiary,
                    textDecoration = strike,
                )
            }
        } else {
            // Here the name is held to two lines with an ellipsis, and its weight pushes the
            // duration to the trailing edge.
            Text(
                activity.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = nameColor,
                fontWeight = if (isCurrent) FontWeight.SemiBold else null,
                textDecoration = strike,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                ScheduleFormat.activity(activity.minutes),
                style = MaterialTheme.typography.bodyMedium,
                color = if (struck) Pose.textDisabled else Pose.textTertiary,
                textDecoration = strike,
            )
        }
    }
}

/**
 * The schedule timeline: one row per activity. [nowMs] supplies the marks;
 * without it rows carry no marker. A cancelled schedule renders every row
 * struck.
 */
@Composable
fun ScheduleTimeline(
    schedule: ScheduleMath.Effective,
    nowMs: Long?,
    modifier: Modifier = Modifier,
) {
    // Stamps and marks are indexed by activity position, so each list needs at least as many
    // entries as there are activities.
    val stamps = ScheduleFormat.stamps(schedule)
    val marks = timelineMarks(schedule, nowMs)
    Column(modifier = modifier) {
        // Every row of a cancelled schedule is struck; otherwise none is.
        schedule.activities.forEachIndexed { index, activity ->
            ScheduleTimelineRow(
                activity = activity,
                time = stamps[index],
                mark = marks[index],
                struck = schedule.cancelled,
            )
        }
    }
}

/** The per-step marks for a timeline. */
fun timelineMarks(schedule: ScheduleMath.Effective, nowMs: Long?): List<TimelineMark> {
    // Without a current time every row gets NONE, so no marker slot is drawn and the names line up
    // with the time column.
    if (nowMs == null) return schedule.activities.map { TimelineMark.NONE }
    // A cancelled schedule shows every step as upcoming.
    if (schedule.cancelled) return schedule.activities.map { TimelineMark.UPCOMING }
    // The step list from ScheduleMath is read by activity index in ScheduleTimeline, so it is
    // expected to have one step per activity. Because the when is used as a value it must cover
    // every Step, so a new Step value needs a branch here.
    return ScheduleMath.steps(schedule, nowMs).map {
        when (it) {
            ScheduleMath.Step.DONE -> TimelineMark.DONE
            ScheduleMath.Step.CURRENT -> TimelineMark.CURRENT
            ScheduleMath.Step.UPCOMING -> TimelineMark.UPCOMING
        }
    }
}

/** A check (done), a filled dot (current), or a small dot (upcoming). */
@Composable
private fun TimelineGlyph(mark: TimelineMark, struck: Boolean) {
    // Only the done check and the upcoming dot switch to the disabled color when struck; the
    // current dot always uses the primary color.
    when (mark) {
        TimelineMark.DONE -> Icon(
            Icons.Rounded.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (struck) Pose.textDisabled else Pose.textTertiary,
        )
        TimelineMark.CURRENT -> Box(
            Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(Pose.primary),
        )
        TimelineMark.UPCOMING -> Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(if (struck) Pose.textDisabled else Pose.surfaceBorder),
        )
        // NONE draws nothing here; ScheduleTimelineRow also skips the whole marker slot and its
        // spacer for NONE.
        TimelineMark.NONE -> Unit
    }
}

/**
 * A full-width 1dp line in the divider color; the caller's modifier is applied first, so its
 * padding or offsets come before the fill and background.
 */
@Composable
fun ScheduleDivider(modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Pose.divider),
    )
}
