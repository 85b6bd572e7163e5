package video.pose.app.lab.clock

import java.util.concurrent.atomic.AtomicLong

/** Per-role generation counters for the device and the session. */
class SpikeGenerations {
    /**
     * Each role has its own counter, and AtomicLong allows updates without external locking.
     */
    val device = AtomicLong()
    val session = AtomicLong()
}
