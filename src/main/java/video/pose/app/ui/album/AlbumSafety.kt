package video.pose.app.ui.album

import video.pose.app.ui.home.Face
import video.pose.app.ui.home.HomeState
import video.pose.app.ui.home.RecordAction

/**
 * What must not be interrupted by accident while the album is open.
 *
 * `thisCamera` is this phone's own camera, taken from home's local face.
 *
 * `run` is a rider session on the remote face, present only while its
 * record button offers to cancel or stop.
 */
data class AlbumSafety(
    val thisCamera: Face.ThisCamera? = null,
    val run: RiderRun? = null,
) {
    data class RiderRun(
        val face: Face,
        val action: RecordAction,
    )

    companion object {
        /**
         * Derived only from what home already knows. Returns null when
         * neither this camera nor a running session needs protecting.
         */
        fun of(home: HomeState): AlbumSafety? {
            // Only these three actions mean a remote run is live, so any other button state leaves
            // run null even when a remote face exists.
            val run = when (home.button) {
                RecordAction.CANCEL,
                RecordAction.STOP,
                RecordAction.STOP_AGAIN,
                -> RiderRun(home.remote, home.button)
                else -> null
            }
            val safety = AlbumSafety(
                thisCamera = home.local,
                run = run,
            )
            // Null only when home has no local face and no live run, so callers can treat null as
            // nothing to protect.
            return safety.takeIf { it.thisCamera != null || it.run != null }
        }
    }
}
