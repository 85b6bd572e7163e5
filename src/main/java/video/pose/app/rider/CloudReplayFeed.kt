/*
 * A ReplayFeed backed by a cloud manifest: it pages that manifest for its run, reports a 250 ms
 * manifest refresh interval, returns no bytes for any asset, and has nothing to release on close.
 */
package video.pose.app.rider

import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayRun

class CloudReplayFeed(
    private val run: ReplayRun,
    private val manifest: ReplayManifestSource
) : ReplayFeed {
    override val source = ReplayFeed.Source.CLOUD
    override val manifestRefreshMs = 250L

    override suspend fun page(after: String?): ReplayManifestResult =
        manifest.page(run, after)

    override suspend fun bytes(asset: ReplayAsset): ByteArray? = null

    override fun close() = Unit
}
