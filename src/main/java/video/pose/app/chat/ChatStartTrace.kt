/*
 * Keeps the most recent startup milestones, each stamped with the milliseconds since this object
 * was loaded, and joins them into text on demand.
 */
package video.pose.app.chat

import android.os.SystemClock
import kotlin.collections.ArrayDeque

/**
 * 启动里程碑的环形缓冲（最多保留 [MAX] 行，每行带自加载起的毫秒数）。
 */
object ChatStartTrace {
    private const val MAX = 60
    private val lines = ArrayDeque<String>()
    private val start = SystemClock.elapsedRealtime()

    fun note(step: String) {
        synchronized(lines) {
            // When the buffer is full the oldest line is dropped first, under the same lock that
            // text() uses.
            if (lines.size >= MAX) lines.removeFirst()
            lines.addLast("${SystemClock.elapsedRealtime() - start} ms  $step")
        }
    }

    fun text(): String = synchronized(lines) { lines.joinToString("\n") }
}
