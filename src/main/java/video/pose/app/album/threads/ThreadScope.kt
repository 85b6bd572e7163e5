package video.pose.app.album.threads

/** Account, group and generation that thread requests are scoped to. */
data class ThreadScope(val accountId: String, val group: String, val generation: Long) {
    /**
     * Generation must lie in 0 through 2^53 - 1, matching MAX_SAFE.
     */
    init {
        require(
            accountId.isNotEmpty() && group.isNotEmpty() &&
                generation in 0 until (1L shl 53)
        ) { "scope" }
    }
}
