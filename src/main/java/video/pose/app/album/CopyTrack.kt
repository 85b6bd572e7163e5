package video.pose.app.album

import kotlinx.serialization.Serializable

/** One track's retained span + the init fragment it needs to decode in a standalone clip. */
@Serializable
data class CopyTrack(
    val trackId: Int,
    val kind: String,
    val codecs: String,
    val timescale: Long,
    val initAssetId: String,
    val initSha256: String,
    val initBytes: Long,
    val firstSeq: Long = 0,
    val lastSeq: Long = 0,
    val firstTicks: Long = 0,
    val endTicks: Long = 0,
    val parts: Int = 0,
    val bytes: Long = 0,
    val digest: String = "",
)
