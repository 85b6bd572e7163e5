package video.pose.app.chat

// Extends an unsigned 32-bit counter into a monotonic 64-bit count across wrap-arounds.
internal class TalkHeadCounter {
    private var last = 0L
    private var wraps = 0L

    fun reset() { last = 0L; wraps = 0L }

    fun count(raw: Int): Long {
        // Reads the Int as unsigned; for example, -1 becomes 4294967295.
        val value = raw.toLong() and 0xFFFF_FFFFL
        // Any drop counts as exactly one wrap. For example, last 0xFFFFFFF0 and raw 5 give 2^32 +
        // 5.
        if (value < last) wraps += 1L shl 32
        last = value
        return wraps + value
    }
}
