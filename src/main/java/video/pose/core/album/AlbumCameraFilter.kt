package video.pose.core.album

/**
 * The viewer's camera selection, deciding which runs show in the album.
 */
public sealed interface AlbumCameraFilter {
    /** No camera restriction. */
    public data object All : AlbumCameraFilter

    /** Only sessions this camera recorded. */
    public data class Camera(
        public val cameraId: String,
    ) : AlbumCameraFilter

    /**
     * Whether this filter admits [item].
     */
    public fun admits(item: AlbumListItem): Boolean =
        when (this) {
            // All admits every item, even one whose camera set is empty or incomplete. For All,
            // unknown is never true.
            All -> true
            is Camera -> item.cameraIds.contains(cameraId)
        }

    /**
     * The filter cannot be decided for [item]: the selected camera is not in its camera set and that
     * set is incomplete, so this is unknown rather than "no". False when the set is complete (the
     * exclusion is then real) and when nothing is filtered out.
     */
    public fun unknown(item: AlbumListItem): Boolean =
        this is Camera &&
            !item.cameraIds.contains(cameraId) &&
            !item.camerasComplete
}
