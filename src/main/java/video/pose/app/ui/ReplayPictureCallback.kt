package video.pose.app.ui

import android.view.SurfaceHolder
import android.view.SurfaceView

import video.pose.app.rider.RiderReplay

class ReplayPictureCallback(
    private val onSurface: ((SurfaceView?) -> Unit)?,
    private val view: SurfaceView,
    private val replay: RiderReplay,
) : SurfaceHolder.Callback {
    /**
     * Size and format changes are ignored; only creation and destruction matter.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    // Reports the surface view and hands the new surface to the replay.
    override fun surfaceCreated(holder: SurfaceHolder) {
        // The view is reported before the replay receives the surface.
        onSurface?.invoke(view)
        replay.attachSurface(holder.surface)
    }

    // Clears the reported surface view and tells the replay its surface is gone.
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Null tells the listener that no surface view is live.
        onSurface?.invoke(null)
        replay.surfaceDestroyed(holder.surface)
    }
}
