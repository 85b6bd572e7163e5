/*
 * Renders Compose previews of the schedule card, pinned banner and timeline against the fixed NOW,
 * with every callback a no-op lambda. Each preview builds its schedules from the built-in
 * template, shifting only the start time, so the samples differ by start offset and the cancelled
 * flag.
 */
package video.pose.app.ui.talk.schedule

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import video.pose.app.chat.ScheduleMath
import video.pose.app.chat.ScheduleTemplates

// Fixed "current time" so previews render deterministically.
private const val NOW = 1800000000000L

// Builds an effective schedule from the built-in template, starting the given minutes after NOW.
private fun effective(startOffsetMin: Int, cancelled: Boolean = false): ScheduleMath.Effective {
    val template = ScheduleTemplates.builtin()
    return ScheduleMath.Effective(
        template.name,
        startOffsetMin * 60_000L + NOW,
        "America/Vancouver",
        template.activities,
        cancelled,
    )
}

@Preview(name = "Schedule cards", showBackground = true)
@Composable
private fun CardsPreview() {
    Column(Modifier.padding(12.dp)) {
        // The four cards start 60 minutes ahead, 32 and 400 minutes behind, then 60 ahead but
        // cancelled.
        ScheduleCard(effective(60), false, NOW, ScheduleManage({}, {}), {})
        Spacer(Modifier.height(8.dp))
        ScheduleCard(effective(-32), true, NOW, ScheduleManage({}, {}), {})
        Spacer(Modifier.height(8.dp))
        ScheduleCard(effective(-400), false, NOW, null, {})
        Spacer(Modifier.height(8.dp))
        ScheduleCard(effective(60, cancelled = true), false, NOW, null, {})
    }
}

@Preview(name = "Pinned banner", showBackground = true)
@Composable
private fun PinnedPreview() {
    // PinChoice pairs one candidate with a list of further candidates, here one that started 10
    // minutes before NOW.
    val choice = ScheduleMath.PinChoice(
        ScheduleMath.Candidate("m_1", effective(-32), 1L),
        listOf(ScheduleMath.Candidate("m_2", effective(-10), 2L)),
    )
    Column {
        // Both banners show the same choice and differ only in the flag, the manage handle and the
        // "Coach" text.
        SchedulePinned(choice, NOW, false, null, null, {}, {})
        Spacer(Modifier.height(16.dp))
        SchedulePinned(choice, NOW, true, ScheduleManage({}, {}), "Coach", {}, {})
    }
}

@Preview(name = "Timeline", showBackground = true)
@Composable
private fun TimelinePreview() {
    ScheduleTimeline(effective(60), null, Modifier.padding(12.dp))
}
