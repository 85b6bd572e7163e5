/*
 * Describes one presentation span of one or two tracks, and finds the track asset that has a given
 * id.
 */
package video.pose.core.media

import java.util.Collections

/** One contiguous presentation-time projection from an indexed run or preview. */
internal class IndexedPlaybackProjection(
    val selection: IndexedPlaybackSelection,
    val ordinal: Int,
    val origin: OriginalOriginBounds,
    val startUs: Long,
    val endUs: Long,
    val final: Boolean,
    tracks: List<IndexedPlaybackTrack>,
) {
    val tracks: List<IndexedPlaybackTrack> = Collections.unmodifiableList(ArrayList(tracks))

    init {
        // Rejects negative starts, empty spans and track counts other than one or two.
        require(startUs >= 0 && endUs > startUs && tracks.size in 1..2)
    }

    fun containsPresentation(timeUs: Long): Boolean = timeUs in startUs until endUs

    /**
     * Tracks are searched in order, and each one checks its init asset before its parts.
     */
    fun asset(assetId: String): ReplayAsset? = tracks.firstNotNullOfOrNull { track ->
        track.track.init.takeIf { it.assetId == assetId }
            ?: track.parts.firstOrNull { part -> part.asset.assetId == assetId }?.asset
    }
}
