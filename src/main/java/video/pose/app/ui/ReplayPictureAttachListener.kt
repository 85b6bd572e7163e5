/*
 * Tells the replay which picture's surface went away when the surface view leaves its window;
 * attaching does nothing.
 */
package video.pose.app.ui

import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View

import video.pose.app.rider.RiderReplay

class ReplayPictureAttachListener(
    private val surfaceView: SurfaceView,
    private val replay: RiderReplay,
    private val picture: Long,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) {
        // The surface is read at detach, before posting, so the report names that surface; if the
        // holder gives none, nothing is reported.
        val surface = surfaceView.holder.surface ?: return
        // Tells the replay on the main thread that this picture's surface was removed.
        Handler(Looper.getMainLooper()).post {
            replay.pictureRemoved(picture, surface)
        }
    }
}
