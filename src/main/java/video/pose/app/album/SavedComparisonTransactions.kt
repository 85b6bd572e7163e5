package video.pose.app.album

/**
 * Transaction seam for saved comparisons. [commit] needs an adapter that
 * supports it; [run] simply invokes its block by default.
 */
interface SavedComparisonTransactions {
    val supportsCommit: Boolean
        get() = false

    /**
     * Throws unless overridden, so check supportsCommit before calling.
     */
    fun <T> commit(block: (() -> Unit) -> T): T =
        throw IllegalStateException("comparison_commit_adapter_required")

    suspend fun <T> run(block: suspend () -> T): T = block()
}
