package video.pose.core.cloud

/**
 * Limits on the source-upload engine.
 *
 * @param maxConcurrent transfers this runner drains at once
 * @param maxBodies source bodies allowed to be inside an upload invocation at
 *   once
 * @param askBeforeFresh whether a fresh source asks for confirmation first
 * @param invocationTimeoutMs how long one upload invocation may run
 * @param scopeFetchAttempts how many times the write scope request may be
 *   attempted
 * @param scopeExpiryMarginMs a write scope inside its last this-many
 *   milliseconds is not used
 * @param maxSourceBytes the most one asset's bytes may be, and the most read
 *   into one byte array
 * @param maxResidentBytes the upper bound on source bytes resident at once;
 *   the largest admissible source must fit
 */
data class OriginalTransferConfig(
    val maxConcurrent: Int = 8,
    val maxBodies: Int = 2,
    val askBeforeFresh: Boolean = true,
    val invocationTimeoutMs: Long = 900_000,
    val scopeFetchAttempts: Int = 2,
    val scopeExpiryMarginMs: Long = 60_000,
    val maxSourceBytes: Long = 64L * 1024 * 1024,
    val maxResidentBytes: Long = 128L * 1024 * 1024,
) {
    /**
     * The bound below exists because each source is read whole into one byte array.
     */
    init {
        require(
            maxConcurrent > 0 && maxBodies > 0 && invocationTimeoutMs > 0 &&
                scopeFetchAttempts > 0 && scopeExpiryMarginMs >= 0,
        )
        // Array sizes are Int, so the cap stays at or under Int.MAX_VALUE; the default is
        // 67,108,864.
        require(maxSourceBytes in 1..Int.MAX_VALUE.toLong()) {
            "a source is read into one array"
        }
        // A smaller resident bound would never admit the largest source; the defaults hold two 64
        // MiB sources.
        require(maxResidentBytes >= maxSourceBytes) { "the largest source must fit" }
    }
}
