/*
 * Blocks re-attach attempts for retryMs after each failure. With the default, a failure at 5000 ms
 * allows the next attempt from 15000 ms, and succeeded reopens the gate at once.
 */
package video.pose.app.nearby.aware

/** Rate limit for retrying failed Aware re-attaches. */
internal class AwareAttachRetry(private val retryMs: Long = 10_000L) {
    private var nextAttemptAtMs = 0L

    init {
        require(retryMs > 0)
    }

    fun allowed(nowMs: Long): Boolean = nowMs >= nextAttemptAtMs

    fun failed(nowMs: Long) {
        nextAttemptAtMs = nowMs + retryMs
    }

    fun succeeded() {
        nextAttemptAtMs = 0L
    }
}
