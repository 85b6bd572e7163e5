package video.pose.app.album

import android.net.Uri

/**
 * One concrete playback item: a URI with its optional duration in microseconds and its
 * optional clip source.
 */
data class PlaybackItem(
    val uri: Uri,
    val durationUs: Long?,
    val source: ClipPlaybackSource?,
)
