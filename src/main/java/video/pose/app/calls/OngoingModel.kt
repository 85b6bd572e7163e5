package video.pose.app.calls

import video.pose.app.ui.t

/** Pure ongoing-call notification model: the title is the group name and the
 *  text lists who is in the call (plus a recording marker), or the
 *  screen-sharing notice while sharing. STOP_SHARE is offered only while
 *  sharing. */
internal data class OngoingModel(
    val generation: Long,
    val title: String,
    val text: String,
    val actions: List<OngoingAction>,
) {
    companion object {
        fun of(session: CallSession, sharing: Boolean): OngoingModel {
            val inCall = session.snapshot?.inCall ?: emptyList()
            val names = if (inCall.all { it.displayName.isBlank() }) "" else inCall.joinToString(", ") { it.displayName }
            val recording = session.recording.state == "on"
            val text = if (sharing) {
                t(
                    "Presenting your screen · Stop",
                    "正在展示屏幕 · 停止"
                )
            } else {
                // Blank parts are dropped: names "Ann, Bo" while recording give "Ann, Bo ·
                // Recording"; an empty call gives "Recording" or "".
                listOf(names, if (recording) t("Recording", "录制中") else "")
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
            }
            // RETURN always comes first, then exactly one of MUTE or UNMUTE according to micOn.
            val actions = buildList {
                add(OngoingAction.RETURN)
                add(if (session.micOn) OngoingAction.MUTE else OngoingAction.UNMUTE)
                if (sharing) add(OngoingAction.STOP_SHARE)
            }
            return OngoingModel(session.generation, session.groupName, text, actions)
        }
    }
}
