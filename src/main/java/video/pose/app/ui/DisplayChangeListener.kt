/*
 * Reacts to display changes by asking the capture controller to recompute viewfinder geometry for
 * its handle; added and removed displays are ignored.
 */
package video.pose.app.ui

import android.hardware.display.DisplayManager
import video.pose.app.camera.CaptureController

/** Fires when the display changes (e.g. rotation): re-derive the viewfinder geometry. */
internal class DisplayChangeListener(
    private val handle: CaptureController.ViewfinderHandle?,
    private val owner: CaptureController,
) : DisplayManager.DisplayListener {
    override fun onDisplayChanged(displayId: Int) {
        // With a null handle, display changes do nothing.
        handle?.let { owner.refreshViewfinderGeometry(it) }
    }

    override fun onDisplayAdded(displayId: Int) = Unit

    override fun onDisplayRemoved(displayId: Int) = Unit
}
