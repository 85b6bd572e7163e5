/*
 * Lets each event type through at most once per interval, remembering when each type last passed.
 */
package video.pose.app.log

import video.pose.core.log.EventType

class DiagnosticRateLimit(private val intervalMs: Long = 5 * 60 * 1000L) {
    private val last = mutableMapOf<EventType, Long>()

    fun allow(type: EventType, now: Long): Boolean {
        val previous = last[type]
        // Rejected calls leave the stored time unchanged.
        if (previous != null && now - previous < intervalMs) return false
        last[type] = now
        return true
    }
}
