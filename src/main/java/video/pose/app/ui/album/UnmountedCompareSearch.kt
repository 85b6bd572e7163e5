package video.pose.app.ui.album

import video.pose.app.ui.media.MediaSearchFetch
import video.pose.app.ui.media.MediaSearchPage
import video.pose.app.ui.media.MediaSearchRemote
import video.pose.app.ui.media.MediaSearchRequest

/**
 * A search source with no live backend: every search reports the Transient state.
 */
internal object UnmountedCompareSearch : MediaSearchRemote {
    /**
     * The request is ignored, and every call returns the same Transient result without suspending.
     */
    override suspend fun search(request: MediaSearchRequest) = MediaSearchFetch.Transient
}
