/*
 * Sealed outcome of opening playback: still preparing, ready with a playable, or unavailable.
 */
package video.pose.app.album

sealed interface AlbumPlaybackAnswer {
    data object Preparing : AlbumPlaybackAnswer

    data class Ready(val playable: Playable) : AlbumPlaybackAnswer

    /**
     * Offline and cloud default to false, so only retryable must be given.
     */
    data class Unavailable(
        val retryable: Boolean,
        val offline: Boolean = false,
        val cloud: Boolean = false,
    ) : AlbumPlaybackAnswer
}
