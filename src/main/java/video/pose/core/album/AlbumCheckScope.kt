package video.pose.core.album

/**
 * The scope a check accounted for.
 */
public sealed interface AlbumCheckScope {
    /** The global run list. */
    public data object RunList : AlbumCheckScope

    /** One run's file manifest for one camera. */
    public data class Manifest(
        public val run: AlbumRunId,
        public val cameraId: String,
    ) : AlbumCheckScope
}
