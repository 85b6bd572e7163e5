/*
 * Holds the first and maximum delays for three backoff tracks, plus a refusal streak, page size,
 * scan cap and attempt timeout. The init block rejects inconsistent values.
 */
package video.pose.core.cloud

/**
 * Backoff, paging and timeout bounds for stream-veto delivery.
 */
public data class StreamTimingVetoConfig(
    public val retryFirstMs: Long = 2_000L,
    public val retryMaxMs: Long = 60_000L,
    public val slowFirstMs: Long = 5 * 60_000L,
    public val slowMaxMs: Long = 60 * 60_000L,
    public val credentialFirstMs: Long = 5_000L,
    public val credentialMaxMs: Long = 5 * 60_000L,
    public val refuseStreak: Int = 3,
    public val page: Int = 256,
    public val maxScan: Int = 4_096,
    public val attemptTimeoutMs: Long = 90_000L,
) {
    init {
        // Each first delay must lie in 1 up to its own max, so retryFirstMs = 0 throws
        // IllegalArgumentException.
        require(
            retryFirstMs in 1..retryMaxMs &&
                slowFirstMs in 1..slowMaxMs &&
                credentialFirstMs in 1..credentialMaxMs
        )
        require(refuseStreak > 0 && page > 0 && maxScan >= page && attemptTimeoutMs > 0L)
    }
}
