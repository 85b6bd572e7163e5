package video.pose.core.album

/**
 * Client run identity. Exact case-sensitive tuple: an id that differs only by case is a different
 * row.
 */
data class AlbumRunId(
    val riderDeviceId: String,
    val sessionId: String,
    val runId: String,
) : Comparable<AlbumRunId> {
    init {
        require(riderDeviceId.isNotEmpty() && sessionId.isNotEmpty() && runId.isNotEmpty())
    }

    /**
     * Orders by sessionId, then runId, with riderDeviceId last, so a session's runs sort together.
     */
    override fun compareTo(other: AlbumRunId): Int =
        compareValuesBy(this, other, AlbumRunId::sessionId, AlbumRunId::runId, AlbumRunId::riderDeviceId)
}
