package video.pose.app

import java.util.concurrent.atomic.AtomicLong

/**
 * Reads the current value of the cue-read admission counter.
 */
internal class CueReadAdmissionCounter(
    private val counter: AtomicLong,
) : () -> Long {
    /**
     * Each call reads the atomic value afresh; nothing is cached.
     */
    override fun invoke(): Long = counter.get()
}
