/*
 * Describes one track of a stream, keyed by stream id and trackId, with its codecs and timescale.
 */
package video.pose.app.media

data class MediaTrackRow(
    val streamId: String,
    val trackId: Int,
    val kind: String,
    val codecs: String,
    val timescale: Long,
    val initAssetId: String,
    val payloadJson: String,
)
