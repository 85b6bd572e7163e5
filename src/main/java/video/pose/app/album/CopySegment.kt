package video.pose.app.album

import kotlinx.serialization.Serializable

/**
 * One segment entry inside a copy manifest.
 */
@Serializable
data class CopySegment(
    val ordinal: Int,
    val streamId: String,
    val fromUs: Long,
    val toUs: Long?,
    val epoch: Long,
    val audioWithheld: Boolean,
    val originEarliestUs: Long? = null,
    val originLatestUs: Long? = null,
    /**
     * Per-track metadata, matched by media [CopyTrack.trackId]. Defaulted to
     * an empty list so manifests without this field still deserialize.
     */
    val tracks: List<CopyTrack> = emptyList(),
) {
    /** Look up a [CopyTrack] by media trackId. */
    fun track(trackId: Int): CopyTrack? = tracks.find { it.trackId == trackId }

    /**
     * Returns the first track whose kind is exactly "VIDEO", or null if none matches, including
     * manifests that omit tracks.
     */
    val video: CopyTrack?
        get() = tracks.find { it.kind == "VIDEO" }

    /**
     * Same rule for "AUDIO": first match only, case-sensitive, null if absent.
     */
    val audio: CopyTrack?
        get() = tracks.find { it.kind == "AUDIO" }
}
