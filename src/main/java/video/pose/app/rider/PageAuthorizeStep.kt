package video.pose.app.rider

import kotlin.jvm.internal.Ref
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayRun

internal class PageAuthorizeStep(
    private val authorize: suspend (ReplayRun, ReplayManifestPage) -> ReplayManifestResult?,
    private val run: ReplayRun,
    private val fromCopy: Ref.BooleanRef,
) {
    /** Admits the page through authorize; an admitted page marks the result
     * as answered from the copy. */
    suspend operator fun invoke(page: ReplayManifestPage): ReplayManifestResult? {
        // A null from admitted leaves fromCopy as it was; it is never reset to false here.
        val mine = admitted(authorize, run, page) ?: return null
        // Set only after admission, so the flag never marks an unadmitted page.
        fromCopy.element = true
        return mine
    }
}
