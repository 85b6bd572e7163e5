package video.pose.core.album

/**
 * A session the album cannot show, and why.
 */
public data class AlbumDrop(
    public val sessionId: String,
    public val runId: String,
    public val reason: AlbumDropReason,
)
