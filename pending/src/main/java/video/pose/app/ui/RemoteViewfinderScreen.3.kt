package video.pose.app.ui

import android.content.Context
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import video.pose.app.rider.RemoteViewfinderControls
import video.pose.app.ui.home.RecordModeCopy
import video.pose.core.protocol.CameraSettingsPayload

@Composable
private fun RemoteControlsRow(
    controls: RemoteViewfinderControls?,
    remote: RemoteViewfinderControls.View,
) {
    // Null means support is not yet known, so only a retry is offered.
    when (remote.supported) {
        null ->
            controls?.let {
                HudTextChip(RecordModeCopy.tryAgain()) { it.retry() }
            }

        false ->
            HudLine(
                t(
                    "The camera phone's app does not support remote controls.",
                    "相机手机上的应用不支持远程控制。",
                ),
            )

        true -> {
            remote.failure?.let { HudLine(it) }
            if (remote.failure != null) {
                controls?.let { HudTextChip(RecordModeCopy.tryAgain()) { it.retry() } }
            }
            if (remote.ready) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    ZoomChips(
                        current = remote.applied,
                        available = true,
                        onSelect = { controls?.change(it) },
                        expectedZoom = remote.requested?.zoom ?: remote.applied?.zoom,
                    )
                }
            }
            // Focus chips are hidden when the camera reports focus as unsupported.
            if (remote.ready && remote.applied?.focusState != "UNSUPPORTED") {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    HudTextChip(RecordModeCopy.centre()) {
                        // Normalised centre of the frame; recentring also drops any focus lock.
                        controls?.change(CameraSettingsPayload(focusX = 0.5f, focusY = 0.5f, focusLock = false))
                    }
                    val locked = remote.applied?.focusLock == true
                    HudTextChip(if (locked) RecordModeCopy.unlockFocus() else RecordModeCopy.lockFocus(), selected = locked) {
                        // The toggle is based on the applied lock state, not on a pending request.
                        controls?.change(CameraSettingsPayload(focusLock = !locked))
                    }
                }
            }
        }
    }
}

private class RemoteViewfinderRenderer(context: Context) : SurfaceHolder.Callback {
    val egl = RemoteEglRenderer(context)
    var callbackReady: Boolean = false
    var cropRatio: Float = 1f
    var error: OpenGlException? = null
    var frameLayout: ViewfinderFrameLayout? = null
    var surface: Surface? = null

    fun reset() {
        surface = null
        frameLayout = null
        callbackReady = false
        cropRatio = 1f
        error = null
    }

    fun attach(view: SurfaceView) {
        // Attaching twice is a no-op, and so is attaching after a failure that has not been reset.
        if (error != null || surface != null) return

        try {
            egl.initialize()
        } catch (exception: OpenGlException) {
            fail(exception)
            return
        }

        val holder = view.holder
        holder.addCallback(this)
        // The holder's surface is taken now in case it already exists; later surfaces arrive
        // through the callbacks.
        surface = holder.surface
        attachSurfaceIfReady()
    }

    fun render(frame: RemoteViewfinderFrameView?) {
        val currentFrame = frame ?: return
        val nextCrop = currentFrame.crop
        val currentError = error
        if (callbackReady && currentError == null) {
            if (egl.surfaceReady) {
                try {
                    egl.render(currentFrame, nextCrop)
                } catch (exception: OpenGlException) {
                    fail(exception)
                }
            }

            val nextFrameLayout = ViewfinderFrameLayout(currentFrame.width, currentFrame.height)
            // Layout and crop ratio are replaced only when frame size or crop aspect actually
            // changes.
            if (nextFrameLayout != frameLayout || nextCrop.aspectRatioValue != cropRatio) {
                frameLayout = nextFrameLayout
                cropRatio = nextCrop.aspectRatioValue
                callbackReady = true
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder.surface
        attachSurfaceIfReady()
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
        surface = holder.surface
        attachSurfaceIfReady()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Callbacks for a surface this renderer no longer holds are ignored, so a stale destroy
        // cannot detach the current surface.
        if (surface !== holder.surface) return
        surface = null
        frameLayout = null
        callbackReady = false
        egl.detachSurface()
    }

    fun release() {
        egl.release()
        // Clearing the state after release lets a later attach initialise EGL again.
        reset()
    }

    private fun attachSurfaceIfReady() {
        val activeSurface = surface ?: return
        if (error != null) return

        try {
            egl.attachSurface(activeSurface)
        } catch (exception: OpenGlException) {
            fail(exception)
        }
    }

    /**
     * Errors are sticky: after this, attach and attachSurfaceIfReady do nothing until reset or
     * release clears the error.
     */
    private fun fail(exception: OpenGlException) {
        egl.release()
        surface = null
        frameLayout = null
        callbackReady = false
        cropRatio = 1f
        error = exception
    }
}

private const val ORIENTATION_HOLD_MILLISECONDS = 280L
