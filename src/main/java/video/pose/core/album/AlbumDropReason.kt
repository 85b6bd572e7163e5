/*
 * Lists the reasons an AlbumDrop gives for a session the album cannot show.
 */
package video.pose.core.album

public enum class AlbumDropReason {
    OTHER_RIDER,

    NO_CAMERA,
}
