package video.pose.app.rider

import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayRun

/** Asks for the run's shared first page, waiting up to 3 s for it. */
internal class DelayedSharedPageCall(
    private val sharedPage: suspend (ReplayRun, Long) -> ReplayManifestPage?,
    private val run: ReplayRun,
) {
    /**
     * The wait is fixed at 3_000 ms and cannot be set per call.
     */
    suspend operator fun invoke(): ReplayManifestPage? = sharedPage(run, 3_000L)
}
