/*
 * Describes one track by id, kind, codecs and timescale; its init asset may be null.
 */
package video.pose.core.media

data class IndexedTrack(
    val trackId: Int,
    val kind: TrackKind,
    val codecs: String,
    val timescale: Long,
    val init: SealedAsset?,
)
