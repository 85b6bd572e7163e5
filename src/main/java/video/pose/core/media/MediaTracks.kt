/*
 * Maps each track kind to a fixed numeric id: video 1, audio 2.
 */
package video.pose.core.media

object MediaTracks {
    const val VIDEO: Int = 1
    const val AUDIO: Int = 2

    fun idFor(kind: TrackKind): Int = when (kind) {
        TrackKind.VIDEO -> VIDEO
        TrackKind.AUDIO -> AUDIO
    }
}
