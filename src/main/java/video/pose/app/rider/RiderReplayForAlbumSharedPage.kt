package video.pose.app.rider

import video.pose.app.album.AlbumAuthority
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayRun

/** Loads a shared manifest page for a run through the album authority. */
internal class RiderReplayForAlbumSharedPage(
    private val authority: AlbumAuthority,
) : suspend (ReplayRun, ReplayManifestPage) -> ReplayManifestResult {
    /**
     * Direct delegation: anything sharedPage throws reaches the caller unchanged, with no retry or
     * caching here.
     */
    override suspend fun invoke(run: ReplayRun, page: ReplayManifestPage): ReplayManifestResult =
        authority.sharedPage(run, page)
}
