package video.pose.app.chat

import java.util.Timer
import java.util.TimerTask

/**
 * Runs every scheduled action on one shared daemon Timer thread, so actions run one at a time; the
 * returned handle cancels only its own task.
 */
object ThreadTalkTimer : TalkTimer {
    private val timer = Timer("pose-talk-cap", true)

    override fun schedule(
        delayMs: Long,
        action: () -> Unit,
    ): TalkTimerHandle {
        val task = object : TimerTask() {
            override fun run() = action()
        }
        timer.schedule(task, delayMs)
        return TalkTimerHandle { task.cancel() }
    }
}
