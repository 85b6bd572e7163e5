/*
 * Links a TextureView's texture lifecycle to the controller's viewfinder: it wraps the texture in
 * a Surface, attaches it, and publishes it through two shared states. currentSurface holds the
 * live surface, and frameSurface is set once frames arrive.
 */
package video.pose.app.ui

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.camera.CaptureController

internal class ViewfinderTextureListener(
    private val owner: CaptureController,
    private val handle: CaptureController.ViewfinderHandle,
    private val state: State<CaptureController.ViewfinderState>,
    private val currentSurface: MutableState<Surface?>,
    private val frameSurface: MutableState<Surface?>,
) : TextureView.SurfaceTextureListener {
    private var owned: Surface? = null

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // The buffer size comes from the viewfinder state, not from the view's width and height.
        texture.setDefaultBufferSize(state.value.width, state.value.height)
        val surface = Surface(texture)
        owned = surface
        currentSurface.value = surface
        // This reset makes frameSurface report the new surface only after its first frame.
        frameSurface.value = null
        owner.attachViewfinder(handle, surface, state.value.width, state.value.height)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        // The view's size changed: recompute where the viewfinder output lands in it.
        owner.refreshViewfinderGeometry(handle)
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        frameSurface.value = owned
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        val released = owned
        owned = null
        // The states are cleared only if they still hold this surface, so a newer surface is left
        // alone.
        if (currentSurface.value === released) {
            currentSurface.value = null
            frameSurface.value = null
        }
        if (released == null) {
            // Surface wasn't created yet (or already gone): just free the texture.
            texture.release()
        } else {
            // The surface and texture are freed in the callback, once the controller has detached.
            owner.detachViewfinder(handle, released) {
                released.release()
                texture.release()
            }
        }
        // Returning false means the release happens here, not in the TextureView.
        return false
    }
}
