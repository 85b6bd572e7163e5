/*
 * One resolved playback file: its asset, ordinal, duration, optional source and MIME type.
 */
package video.pose.app.album.archive

import video.pose.app.album.ClipPlaybackSource

data class ArchivePlaybackFile(
    val asset: ArchiveAssetRef,
    val ordinal: Int,
    val durationMs: Long,
    val source: ClipPlaybackSource?,
    val mime: String?,
)
