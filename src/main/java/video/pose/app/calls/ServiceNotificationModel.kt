/*
 * Derives the call notification's title, status line, controls and call-screen flag from a
 * CallsSideState. The factory returns null when there is no process; otherwise it reads the
 * process and the optional roster and carries the process generation through.
 */
package video.pose.app.calls

import video.pose.app.ui.t

data class ServiceNotificationModel(
    val generation: Long,
    val title: String,
    val text: String,
    val actions: List<ServiceAction>,
    /** True when the call has video in use, so "return to call" opens the call screen. */
    val opensCallScreen: Boolean = false,
) {
    companion object {
        /** Null when no call process is held. */
        fun of(side: CallsSideState): ServiceNotificationModel? {
            val process = side.process ?: return null
            val roster = side.roster
            // "opening" also counts as sharing, so Stop shows before the share is live.
            val sharing = process.screen == "on" || process.screen == "opening"

            val names = roster?.people?.joinToString(", ") { it.name } ?: ""
            val text = when {
                sharing -> t("Presenting your screen · Stop", "正在展示屏幕 · 停止")
                else -> listOf(names, if (roster?.recording == true) t("Recording", "录制中") else "")
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
            }

            val actions = buildList {
                add(ServiceAction.RETURN)
                // Offers the opposite of the mic's current state.
                add(if (process.mic) ServiceAction.MUTE else ServiceAction.UNMUTE)
                add(ServiceAction.HANG_UP)
                if (sharing) add(ServiceAction.STOP_SHARE)
            }

            // Requires roster videoEnabled, then any of: sharing, a camera not "off", a screenUid,
            // or a person's cam.
            val videoInUse = roster?.videoEnabled == true &&
                (sharing || process.camera != "off" || roster.screenUid != null || roster.people.any { it.cam })

            return ServiceNotificationModel(
                generation = process.generation,
                title = roster?.title?.takeIf { it.isNotBlank() } ?: t("In a call", "通话中"),
                text = text,
                actions = actions,
                opensCallScreen = videoInUse,
            )
        }
    }
}
