/*
 * Routes replay reads by run owner: runs owned by this device go to its own recordings, and others
 * go to the nearby source, which is looked up on each call.
 */
package video.pose.app

import video.pose.app.album.AlbumNearby
import video.pose.app.album.OwnRecordingSource
import video.pose.app.album.nearby.NearbyAlbumSource
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayRun
import video.pose.core.media.ReplaySource

/// Picks the source for a replay. A run this device owns reads its own recordings;
/// any other run reads through the nearby source, if there is one.
internal class OriginalsAlbumSource(
    private val mount: OriginalsMount,
    private val own: OwnRecordingSource,
    private val nearby: () -> AppGraph.NearbyParts?,
) : AlbumNearby {
    /**
     * The wait flag is passed unchanged to whichever source is chosen.
     */
    override suspend fun bytes(
        run: ReplayRun,
        asset: ReplayAsset,
        wait: Boolean,
    ): ByteArray? =
        if (run.owner == mount.deviceId) {
            own.bytes(run, asset, wait)
        } else {
            // Null when there are no nearby parts or no source, rather than an error.
            nearby()?.source?.bytes(run, asset, wait)
        }

    /**
     * Without a nearby source, the result is Unreachable with reason nearby_none instead of null.
     */
    override suspend fun page(
        run: ReplayRun,
        after: String?,
    ): ReplayManifestResult =
        if (run.owner == mount.deviceId) own.page(run, after)
        else nearby()?.source?.page(run, after) ?: ReplayManifestResult.Unreachable("nearby_none")

    override suspend fun page(
        run: ReplayRun,
        after: String?,
        source: ReplaySource,
    ): ReplayManifestResult =
        if (run.owner == mount.deviceId) own.page(run, after, source)
        else nearby()?.source?.page(run, after, source) ?: ReplayManifestResult.Unreachable("nearby_none")

    /**
     * Retries are forwarded only for other cameras; this device's own id is ignored.
     */
    override fun retry(cameraId: String) {
        if (cameraId != mount.deviceId) nearby()?.source?.retry(cameraId)
    }
}
