/*
 * Fetches a run's replay manifest page by page, and its asset bytes, from a nearby source;
 * implementers supply only the two-argument page and bytes.
 */
package video.pose.app.album

import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayRun
import video.pose.core.media.ReplaySource

interface AlbumNearby {
    suspend fun page(run: ReplayRun, after: String?): ReplayManifestResult
    /**
     * Only SCREEN is forwarded to the two-argument page; any other source yields Unreachable
     * without calling it.
     */
    suspend fun page(run: ReplayRun, after: String?, source: ReplaySource): ReplayManifestResult =
        if (source == ReplaySource.SCREEN) page(run, after)
        else ReplayManifestResult.Unreachable("nearby_source")
    suspend fun bytes(run: ReplayRun, asset: ReplayAsset, wait: Boolean): ByteArray?
    /** Asks for another attempt to reach [cameraId]. No-op by default. */
    fun retry(cameraId: String) = Unit

    /**
     * Answers every page as Unreachable and every bytes call with null, and keeps the no-op retry.
     */
    companion object { val NONE = object : AlbumNearby {
        override suspend fun page(run: ReplayRun, after: String?) =
            ReplayManifestResult.Unreachable("nearby_none")
        override suspend fun bytes(run: ReplayRun, asset: ReplayAsset, wait: Boolean) = null
    } }
}
