package video.pose.app

import video.pose.app.album.nearby.NearbyAlbumSource
import video.pose.app.rider.ReplayFeed
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.TrackKind

/**
 * Replay feed over a [NearbyAlbumSource] preview of [target].
 *
 * [freshLive] opens an initial window: the first page (no cursor) is requested from the live
 * edge until a page carrying any VIDEO part arrives. [denied] is handed to
 * the byte reads, and [handle] is closed together with the feed.
 */
class NearbyReplayFeed(
    freshLive: Boolean,
    private val nearby: NearbyAlbumSource,
    private val target: PlaybackTarget,
    private val denied: (ReplayManifestResult) -> Unit,
    private val handle: AutoCloseable,
) : ReplayFeed {
    /**
     * Once cleared, this never turns true again for this feed. A feed built with freshLive false
     * never defers.
     */
    private var initialWindow = freshLive
    override val source = ReplayFeed.Source.NEARBY
    override val pollMs = 250L
    override val manifestRefreshMs = 250L

    override suspend fun page(after: String?): ReplayManifestResult {
        // Only a cursorless request inside the window defers empty. Follow-up pages never do.
        val window = initialWindow && after == null
        // target must be a Preview, or this cast throws on every page and byte read.
        val result = nearby.previewPage(target as PlaybackTarget.Preview, after, startAtLiveEdge = window)
        // Only a page carrying VIDEO ends the initial window.
        if (result is ReplayManifestResult.Page &&
            result.page.segments.any { segment -> segment.parts.any { it.asset.kind == TrackKind.VIDEO } }
        ) initialWindow = false
        return result
    }

    override suspend fun bytes(asset: ReplayAsset): ByteArray? =
        nearby.previewBytes(target as PlaybackTarget.Preview, asset, onDenied = denied)

    override fun close() = handle.close()
}
