/*
 * Keeps the newest events in memory, up to capacity, and passes each event on to an optional
 * downstream sink. emit and snapshot share one lock, and count works on a copy taken by snapshot.
 */
package video.pose.core.log

import video.pose.core.util.Lock

class RingBufferSink(
    private val capacity: Int = 2000,
    private val downstream: EventSink? = null,
) : EventSink {
    private val lock = Lock()
    private val buffer = ArrayDeque<LogEvent>()

    override fun emit(event: LogEvent) {
        lock.impl.lock()
        try {
            buffer.addLast(event)
            // With the default 2000, the 2001st event drops the oldest one; a capacity of zero or
            // less leaves the buffer empty.
            while (buffer.size > capacity) buffer.removeFirst()
        } finally {
            lock.impl.unlock()
        }
        // This runs after unlock, so the downstream sink never runs while the buffer lock is held.
        downstream?.emit(event)
    }

    fun snapshot(): List<LogEvent> {
        lock.impl.lock()
        try {
            return buffer.toList()
        } finally {
            lock.impl.unlock()
        }
    }

    fun count(type: EventType): Int = snapshot().count { it.type == type }
}
