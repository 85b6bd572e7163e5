package video.pose.app.rider

import video.pose.core.media.ReplayManifestResult

/** Passes the result through unchanged. */
class FirstResultIdentity {
    /**
     * The same instance comes back; nothing is copied or checked.
     */
    suspend operator fun invoke(result: ReplayManifestResult): ReplayManifestResult = result
}
