/*
 * Sealed outcome of preparing playback: retained with a completeness flag, or unavailable.
 */
package video.pose.app.album

sealed interface AlbumPlaybackPreparation {
    data class Retained(val complete: Boolean) : AlbumPlaybackPreparation

    /**
     * Offline defaults to false when only retryable is given.
     */
    data class Unavailable(
        val retryable: Boolean,
        val offline: Boolean = false,
    ) : AlbumPlaybackPreparation
}
