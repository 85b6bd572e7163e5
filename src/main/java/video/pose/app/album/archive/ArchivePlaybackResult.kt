/*
 * Outcome of resolving playback: a ready snapshot, or missing, or corrupt.
 */
package video.pose.app.album.archive

sealed interface ArchivePlaybackResult {
    data class Ready(val playback: ArchivePlayback) : ArchivePlaybackResult
    data object Missing : ArchivePlaybackResult
    data object Corrupt : ArchivePlaybackResult
}
