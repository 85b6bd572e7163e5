/*
 * Sends a schedule through the composer while holding the switch gate, and reports failure when no
 * id comes back.
 */
package video.pose.app.chat

import kotlinx.coroutines.sync.withLock
import video.pose.app.ui.talk.TalkNotice

internal suspend fun ChatGraph.sendScheduleBody(
    model: ChatGraph.TalkViewModel,
    composer: ChatComposer,
    schedule: ChatSchedule.Schedule,
    expected: Pair<String, Long>,
) {
    val id =
        switchGate.withLock {
            // A closed graph and a thrown send both give null, so each leads to TALK_FAILED.
            if (newWorkClosed()) null else runCatching { composer.sendSchedule(schedule, expected) }.getOrNull()
        }
    if (id == null) model.notice(TalkNotice.TALK_FAILED)
    model.scheduleRefresh()
}
