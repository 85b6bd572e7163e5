package video.pose.core.media

/** One downloadable part of the replay — the init part, or one media segment. */
public data class ReplayAsset(
    val assetId: String,
    val url: String,
    val sizeBytes: Long,
    val sha256Hex: String,
    val streamId: String,
    val trackId: Int,
    val kind: TrackKind,
    val codecs: String,
    val timescale: Long,
    val seq: Long?,
    val decodeStartTicks: Long?,
    val durationTicks: Long?,
    val independent: Boolean,
    val urlDeadlineElapsedMs: Long,
) {
    /**
     * An asset is the init part exactly when it has no sequence number; a media segment must carry
     * a non-null seq.
     */
    public val isInit: Boolean get() = seq == null

    /** Whether [other] names the same bytes under the same identity. The URL and its deadline are
     *  excluded from the comparison. */
    public fun sameOriginal(other: ReplayAsset): Boolean =
        this.copy(url = other.url, urlDeadlineElapsedMs = other.urlDeadlineElapsedMs) == other
}
