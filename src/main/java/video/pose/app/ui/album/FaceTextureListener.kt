/*
 * Routes a TextureView's surface to either a camera preview callback or a playback. In preview
 * with a config, it sizes the buffer to the config's width and height, calls transformFace and
 * hands the Surface to the callback; any other case gives the Surface to playback. Size changes
 * call transformFace again, and on destruction the consumer is detached before the Surface in
 * owned is released.
 */
package video.pose.app.ui.album

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.media.FaceCaptureFactory

private class FaceTextureListener(
    private val preview: Boolean,
    private val config: FaceCaptureFactory.Config?,
    private val playback: FacePlayback?,
    private val owned: MutableState<Surface?>,
    private val callback: State<(Surface?) -> Unit>,
    private val textureView: TextureView,
    private val coverNow: State<Boolean>,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Preview without a config takes the playback branch.
        if (preview && config != null) {
            surface.setDefaultBufferSize(config.w, config.h)
            owned.value = Surface(surface)
            transform(width, height)
            callback.value(owned.value)
        } else {
            owned.value = Surface(surface)
            playback?.surface(owned.value)
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) =
        transform(width, height)

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        if (preview) callback.value(null) else playback?.surface(null)
        owned.value?.release()
        owned.value = null
        return true
    }

    private fun transform(width: Int, height: Int) {
        // With no config there are no frame dimensions, so nothing is done.
        val captureConfig = config ?: return
        transformFace(
            textureView,
            captureConfig.w,
            captureConfig.h,
            0,
            coverNow.value,
        )
    }
}
