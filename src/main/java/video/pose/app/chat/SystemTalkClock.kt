/*
 * Supplies TalkClock time as Android's elapsed-realtime milliseconds since boot, including deep
 * sleep.
 */
package video.pose.app.chat

import android.os.SystemClock

object SystemTalkClock : TalkClock {
    override fun nowMs(): Long = SystemClock.elapsedRealtime()
}
