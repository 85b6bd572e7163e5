package video.pose.app.album

import video.pose.core.clock.ClockSync

/**
 * The server clock as seen from this device, estimated from request round trips with [ClockSync]
 * (the "camera" side of its samples is the server). Safe to use from any thread.
 */
class ClockOffset(private val maxSamples: Int = 16) {
    private val sync = ClockSync(maxSamples)
    private val rtts = ArrayDeque<Long>()

    /** A round trip whose answer carried one server time, [serverNowMs]. */
    fun sample(sentLocalMs: Long, receivedLocalMs: Long, serverNowMs: Long) =
        add(ClockSync.Sample(sentLocalMs, serverNowMs, serverNowMs, receivedLocalMs))

    /** A round trip whose answer carried the server's receive and send times. */
    fun sampleServer(sentLocalMs: Long, receivedLocalMs: Long, stamps: ServerClock) =
        add(ClockSync.Sample(sentLocalMs, stamps.receivedAtMs, stamps.sentAtMs, receivedLocalMs))

    private fun add(sample: ClockSync.Sample) = synchronized(this) {
        if (sample.rtt < 0) return@synchronized
        sync.addSample(sample)
        rtts.addLast(sample.rtt)
        while (rtts.size > maxSamples) rtts.removeFirst()
    }

    /** [localMs] on the server clock; the local clock itself until a round trip was sampled. */
    fun serverNow(localMs: Long): Long = synchronized(this) { localMs + (sync.estimate()?.offsetMs ?: 0L) }

    /** The longest round trip among the kept samples, 0 before any. */
    val worstRttMs: Long get() = synchronized(this) { rtts.maxOrNull() ?: 0L }
}
