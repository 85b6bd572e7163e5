package video.pose.core.control

/**
 * Local control-plane admission: a token bucket per issuer (ten per second
 * refill and a twenty-token burst by default) and a budget of open sessions
 * per issuer.
 *
 * The bucket accounts elapsed time, and a clock that has moved backward
 * refills nothing.
 */
class CameraAdmissionLimits(
    val sessions: Int = SESSIONS,
    val previews: Int = PREVIEWS,
    val rate: Int = RATE,
    val burst: Int = BURST,
    private val nowMs: () -> Long,
) {
    private val buckets = HashMap<String, Bucket>()
    private val open = HashMap<String, MutableSet<String>>()

    /** Debit one request; false when the issuer's bucket is empty. */
    @Synchronized
    fun request(issuer: String): Boolean {
        val now = nowMs()
        // A new issuer starts with a full burst, so its first twenty requests pass at once.
        val bucket = buckets.getOrPut(issuer) { Bucket(burst.toDouble(), now) }
        // A clock that moved backward yields zero elapsed time, so it refills nothing.
        val elapsed = (now - bucket.atMs).coerceAtLeast(0)
        // At ten per second, 150 ms adds 1.5 tokens, and the total never exceeds the burst.
        bucket.tokens = minOf(burst.toDouble(), bucket.tokens + elapsed * rate / 1000.0)
        // The stamp never moves back, so time already credited before a backward clock step is not
        // credited again.
        bucket.atMs = maxOf(bucket.atMs, now)
        if (bucket.tokens < 1.0) return false
        bucket.tokens -= 1.0
        return true
    }

    /** True while a session may be admitted under the open-session budget. */
    @Synchronized
    fun openSession(issuer: String, sessionId: String): Boolean {
        val set = open.getOrPut(issuer) { LinkedHashSet() }
        // Reopening an already open session is admitted and does not use more of the budget.
        if (sessionId in set) return true
        if (set.size >= sessions) return false
        set.add(sessionId)
        return true
    }

    @Synchronized
    fun closeSession(issuer: String, sessionId: String) {
        // Closing an unknown issuer or session does nothing.
        open[issuer]?.remove(sessionId)
    }

    private class Bucket(var tokens: Double, var atMs: Long)

    companion object {
        const val RATE = 10
        const val BURST = 20
        const val SESSIONS = 2
        const val PREVIEWS = 1

        /** Operation names excluded from admission throttling. */
        val EXCLUDED =
            setOf(
                "END_INTERVAL", "CLOSE_SESSION", "CLOSE_PREVIEW",
                "STOP_CAMERA", "TARGET_EVIDENCE", "RECEIPT",
            )
    }
}
