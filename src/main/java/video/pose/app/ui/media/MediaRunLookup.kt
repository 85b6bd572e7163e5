package video.pose.app.ui.media

import video.pose.core.album.ServerRun

// Result of resolving a run from the server.
internal sealed interface MediaRunLookup {
    data class Found(val run: ServerRun) : MediaRunLookup
    data object Missing : MediaRunLookup
    /**
     * Failed means the lookup errored, unlike Missing, where no run was found.
     */
    data object Failed : MediaRunLookup
    data object More : MediaRunLookup
}
