package video.pose.app.rider

import kotlinx.coroutines.delay

/** still awaiting the blank after five seconds: fence a terminal session, fail any other */
internal suspend fun blankTimeout(replay: RiderReplay, current: RiderReplay.Session) {
    delay(5_000L)
    // After the wait, a null awaitingBlank means nothing is done.
    if (current.awaitingBlank != null) {
        if (current.terminal) replay.fenceLine(current, "blank_timeout")
        else {
            replay.failed(current, "blank_timeout")
        }
    }
}
