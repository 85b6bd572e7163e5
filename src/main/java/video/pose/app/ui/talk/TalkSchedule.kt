package video.pose.app.ui.talk

import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.ScheduleMath

/**
 * A call's schedule, for DRAWING.
 *
 * @property effective the status the schedule is drawn with ([ScheduleMath.effective]).
 * @property edited true when cancelled or when [effective] differs from the original's own.
 */
data class TalkSchedule(
	val original: ChatSchedule.Schedule,
	val effective: ScheduleMath.Effective,
) {
	/**
	 * Cancelled counts as edited even when the status matches the original's own; both are
	 * recomputed on every read.
	 */
	val edited get() = effective.cancelled ||
			effective != ScheduleMath.effective(original, null)
}
