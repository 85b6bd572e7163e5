package video.pose.app.media

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.provider.Settings
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager

/**
 * The camera bubble shown over other apps while the screen and the camera record together: a
 * small window whose surface is the [host]'s viewfinder. Shown and dismissed on the main thread.
 */
class ScreenCameraOverlay(private val context: Context, private val host: Camera2CaptureHost) {
    private val windows = context.getSystemService(WindowManager::class.java)
    private var view: TextureView? = null

    /** Adds the bubble; false when drawing over other apps is not allowed or the window is refused. */
    fun show(): Boolean {
        val windows = windows ?: return false
        if (!allowed(context)) return false
        val texture = TextureView(context)
        texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            private var surface: Surface? = null

            override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                surface = Surface(st).also { host.attachViewfinder(it, width, height) }
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) =
                host.refreshViewfinderGeometry()

            // The texture is released only once the camera no longer writes the surface.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                val shown = surface ?: return true
                host.detachViewfinder(shown) {
                    shown.release()
                    st.release()
                }
                return false
            }

            override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
        }
        val side = (context.resources.displayMetrics.density * BUBBLE_DP).toInt()
        val params = WindowManager.LayoutParams(side, side, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.END
        }
        if (runCatching { windows.addView(texture, params) }.isFailure) return false
        view = texture
        return true
    }

    fun dismiss() {
        view?.let { runCatching { windows?.removeView(it) } }
        view = null
    }

    companion object {
        private const val BUBBLE_DP = 120

        fun allowed(context: Context): Boolean = Settings.canDrawOverlays(context)
    }
}
