/*
 * Builds the remote viewfinder screen in Compose and the SurfaceView callback that drives its
 * OpenGL preview. The composable reads preview, replay, remote-control and recording state, stacks
 * the picture under a top bar and a bottom column of controls and shutter, and ties the preview to
 * the lifecycle. The renderer class tracks the current Surface, whether the EGL renderer has a
 * surface attached, the last frame layout and crop ratio, and any OpenGL error. The flow runs
 * attach, then the holder callbacks, which call attachSurfaceIfReady, then render for each frame.
 * Any OpenGL failure releases EGL and latches the error until reset or release clears it.
 */
package video.pose.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import video.pose.app.rider.RemoteViewfinderControls
import video.pose.app.rider.RiderControl
import video.pose.app.rider.RiderPreview
import video.pose.app.rider.RiderReplay
import video.pose.app.ui.home.HomeState
import video.pose.app.ui.home.RecordAction
import video.pose.app.ui.home.RecordModeCopy
import video.pose.app.ui.home.Shutter
import video.pose.app.ui.home.label
import video.pose.app.ui.theme.Pose
import video.pose.core.protocol.CameraSettingsPayload

// The remote viewfinder: the preview picture with the title, the recording timer,
// the controls row and the shutter laid over it. The preview is suspended while
// the screen is stopped and resumed when it starts again.
@Composable
fun RemoteViewfinderScreen(
    preview: RiderPreview,
    controls: RemoteViewfinderControls?,
    selectedHere: Boolean,
    recordingState: State<HomeState>,
    recordingMs: Long?,
    controlState: State<RemoteControlFacts>,
    rider: RiderControl,
    replay: RiderReplay,
    title: String,
    offered: Boolean,
    poster: Bitmap? = null,
    onBack: () -> Unit,
) {
    // The lifecycle is read once per composition, so the observer registered below is bound to the
    // owner present at that time.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val state by preview.view.collectAsStateWithLifecycle()
    val control by controlState
    val shownState = replay.view.collectAsStateWithLifecycle()
    val shown by shownState
    // With no controls object, a remembered Hidden view is used instead, so remote always has a
    // value for the picture and the controls row.
    val remote by (controls?.view?.collectAsStateWithLifecycle()
        ?: remember { mutableStateOf(RemoteViewfinderControls.View.Hidden) })
    // These two holders are remembered, so they survive recomposition, and are handed to
    // RemoteViewfinderPicture, which reads and writes them.
    val surface = remember { mutableStateOf<Any?>(null) }
    val surfaceSince = remember { mutableStateOf<Long?>(null) }
    val failed = state is RiderPreview.View.Failed
    // Signal counts as live as well as Live. Any state that is neither failed nor live shows
    // neither the retry chip nor the controls row at the bottom.
    val live = state is RiderPreview.View.Live || state is RiderPreview.View.Signal
    val button = recordButton(control, selectedHere)
    val nativePicture = rememberNativePicture()

    // Keyed on preview and controls: if either changes, onDispose suspends and closes the old pair
    // before a new observer is registered. ON_START only resumes the preview; the controls closed
    // on ON_STOP are not reopened by this observer.
    DisposableEffect(preview, controls) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                preview.suspend()
                controls?.close()
            }
            if (event == Lifecycle.Event.ON_START) {
                preview.resume()
            }
        }
        lifecycle.addObserver(observer)
        // Leaving composition while the screen is started would not raise ON_STOP, so the preview
        // is suspended and the controls closed here as well.
        onDispose {
            lifecycle.removeObserver(observer)
            preview.suspend()
            controls?.close()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Pose.black),
        contentAlignment = Alignment.TopStart,
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The picture is the first child of the outer Box, so the two columns below are drawn
            // on top of it.
            RemoteViewfinderPicture(poster, nativePicture, replay, live, controls, shownState, failed, title, controlState, selectedHere, shown, surface, surfaceSince, remote, state)
        }
        Column(
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted box takes all width the close chip leaves, so a long title is
                // ellipsized instead of pushing the chip off screen.
                Box(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .videoPlate(RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.titleMedium,
                        color = Pose.onVideo,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                HudChip(
                    icon = Icons.Rounded.Close,
                    contentDescription = RecordModeCopy.closePreview(),
                    onClick = onBack,
                )
            }
            RemoteRecordingTimer(selectedHere, recordingMs, recordingState)
        }
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Failure takes precedence over live; the retry lambda is remembered per preview so it
            // stays the same across recompositions.
            if (failed) {
                HudTextChip(
                    text = RecordModeCopy.tryAgain(),
                    onClick = remember(preview) { { preview.retry() } },
                )
            } else if (live) {
                RemoteControlsRow(controls, remote)
            }
            if (offered) {
                // The State itself, not its current value, is passed to pressRemoteShutter, so
                // this remembered lambda is rebuilt only when controlState or rider changes.
                val onClick = remember(controlState, rider) { { pressRemoteShutter(rider, controlState) } }
                Shutter(
                    action = button,
                    ready = control.observedFrame && control.frameFresh,
                    onClick = onClick,
                    label = if (button == RecordAction.REC && control.selectedCameraIds.size > 1) t("REC · {n} phones", "REC · {n} 台手机", "n" to control.selectedCameraIds.size) else button.label(),
                )
            }
        }
    }
}

/**
 * Adapts SurfaceHolder callbacks to RemoteEglRenderer, keeping enough state to know when frames
 * may be drawn.
 */
private class RemoteViewfinderRenderer(context: Context) : SurfaceHolder.Callback {
    val egl = RemoteEglRenderer(context)
    /**
     * Set once EGL has a surface attached; render does nothing while this is false.
     */
    var callbackReady: Boolean = false
    var cropRatio: Float = 1f
    var error: OpenGlException? = null
    /**
     * Last frame size and crop ratio, compared on each render to detect a change in frame
     * geometry.
     */
    var frameLayout: ViewfinderFrameLayout? = null
    var surface: Surface? = null

    /**
     * Clears the tracked state only; EGL itself is released by release or fail, not here.
     */
    fun reset() {
        surface = null
        frameLayout = null
        callbackReady = false
        cropRatio = 1f
        error = null
    }

    fun attach(view: SurfaceView) {
        // No-op after a failure or while a surface is already held, so repeated calls neither
        // reinitialize EGL nor add the callback twice.
        if (error != null || surface != null) return

        try {
            // EGL is initialized before the callback is added; if initialization throws, no
            // callback is registered.
            egl.initialize()
        } catch (exception: OpenGlException) {
            fail(exception)
            return
        }

        val holder = view.holder
        holder.addCallback(this)
        // The holder's surface is taken at once, because surfaceCreated may already have fired
        // before this callback was added.
        surface = holder.surface
        attachSurfaceIfReady()
    }

    fun render(frame: RemoteViewfinderFrameView?) {
        val currentFrame = frame ?: return
        val nextCrop = currentFrame.crop
        val currentError = error
        // Frames are drawn only after a surface attach has succeeded and while no error is
        // latched.
        if (callbackReady && currentError == null) {
            // egl.surfaceReady is checked as well, since callbackReady alone does not guarantee
            // EGL can draw yet.
            if (egl.surfaceReady) {
                try {
                    egl.render(currentFrame, nextCrop)
                } catch (exception: OpenGlException) {
                    fail(exception)
                }
            }

            val nextFrameLayout = ViewfinderFrameLayout(currentFrame.width, currentFrame.height)
            // Layouts compare by equality on width and height, so a change from 1920×1080 frames
            // to 1280×720, or a new crop aspect ratio, updates the stored pair.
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
        // The identity check ignores destruction of a Surface other than the one held, so a stale
        // callback cannot detach the current surface.
        if (surface !== holder.surface) return
        surface = null
        frameLayout = null
        callbackReady = false
        // Only the surface is detached; EGL stays initialized, so a later surfaceCreated or
        // surfaceChanged can attach again.
        egl.detachSurface()
    }

    fun release() {
        // EGL is released before the fields are reset, so the error latch is cleared only after
        // its resources are gone.
        egl.release()
        reset()
    }

    private fun attachSurfaceIfReady() {
        val activeSurface = surface ?: return
        // A latched error blocks every further attach until reset clears it.
        if (error != null) return

        try {
            egl.attachSurface(activeSurface)
            callbackReady = true
        } catch (exception: OpenGlException) {
            fail(exception)
        }
    }

    /**
     * Drops all EGL resources and surface state and keeps the exception; attach and
     * attachSurfaceIfReady then return early and render draws nothing.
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
