/*
 * Tracks the maximum or minimum of the last window samples with a monotonic deque stored in a
 * circular buffer of window + 2 slots.
 */
package video.pose.app.media

/** Amortized O(1) max/min over a sliding window of samples. */
internal class RunningExtreme(private val max: Boolean, private val window: Int) {
    private val capacity = window + 2
    private val indices = LongArray(capacity)
    private val values = DoubleArray(capacity)
    private var head = 0
    private var tail = 0

    /**
     * The deque's front holds the current extreme; it is meaningful only after a push.
     */
    val value: Double get() = values[head]

    fun push(index: Long, sample: Double) {
        while (tail != head) {
            val last = (tail - 1 + capacity) % capacity
            // Equal values count as dominated, so the newest of several equal samples survives and
            // expires last.
            val dominated = if (max) values[last] <= sample else values[last] >= sample
            if (!dominated) break
            tail = last
        }
        indices[tail] = index
        values[tail] = sample
        tail = (tail + 1) % capacity
        // Evicts front entries that are window or more behind. For example, with window 3, pushing
        // index 10 drops indices up to 7.
        while (indices[head] <= index - window) head = (head + 1) % capacity
    }

    /**
     * Empties the deque without clearing the arrays; later pushes overwrite the slots.
     */
    fun reset() {
        head = 0
        tail = 0
    }
}
