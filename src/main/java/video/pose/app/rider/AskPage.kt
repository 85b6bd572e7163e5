package video.pose.app.rider

import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayRun

/**
 * Asks [own] for the page of [run] that follows [after].
 */
internal suspend fun askPage(
    own: ReplayManifestSource,
    run: ReplayRun,
    after: String,
): ReplayManifestResult = own.page(run, after)
