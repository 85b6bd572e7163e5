/*
 * Lets the HTTP manifest be passed wherever a source-to-manifest function is expected.
 */
package video.pose.app

import video.pose.app.media.HttpReplayManifest
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplaySource

/**
 * Adapts [HttpReplayManifest.forSource] to a function type.
 */
internal class ReplayManifestMapper(
    private val manifest: HttpReplayManifest,
) : (ReplaySource) -> ReplayManifestSource {
    /**
     * Each call delegates directly, with no caching or state here.
     */
    override fun invoke(source: ReplaySource): ReplayManifestSource = manifest.forSource(source)
}
