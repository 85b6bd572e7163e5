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
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val state by preview.view.collectAsStateWithLifecycle()
    val control by controlState
    val shownState = replay.view.collectAsStateWithLifecycle()
    val shown by shownState
    // With no controls, the row reads a remembered Hidden view that never changes.
    val remote by (controls?.view?.collectAsStateWithLifecycle()
        ?: remember { mutableStateOf(RemoteViewfinderControls.View.Hidden) })
    val surface = remember { mutableStateOf<Any?>(null) }
    val surfaceSince = remember { mutableStateOf<Long?>(null) }
    val failed = state is RiderPreview.View.Failed
    // Signal counts as live as well, so the controls row shows for either state.
    val live = state is RiderPreview.View.Live || state is RiderPreview.View.Signal
    val button = recordButton(control, selectedHere)
    val nativePicture = rememberNativePicture()

    // Keyed on preview and controls, so swapping either disposes the old pair first: its observer
    // is removed, its preview suspended and its controls closed before the new pair is observed.
    DisposableEffect(preview, controls) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                preview.suspend()
                controls?.close()
            }
            // Only the preview comes back on start; controls closed on stop are not reopened here.
            if (event == Lifecycle.Event.ON_START) {
                preview.resume()
            }
        }
        // Adding the observer replays events up to the current lifecycle state, so on an already
        // started screen ON_START arrives at once and the preview resumes.
        lifecycle.addObserver(observer)
        // Leaving composition delivers no ON_STOP, so the same teardown is repeated here.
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
            RemoteViewfinderPicture(poster, nativePicture, replay, live, controls, shownState, failed, title, controlState, selectedHere, shown, surface, surfaceSince, remote, state)
        }
        // Declared after the picture, so the title row and timer draw over it.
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
            // A failed preview swaps the controls row for a retry chip.
            if (failed) {
                HudTextChip(
                    text = RecordModeCopy.tryAgain(),
                    onClick = remember(preview) { { preview.retry() } },
                )
            } else if (live) {
                RemoteControlsRow(controls, remote)
            }
            if (offered) {
                // Keyed on the state holder rather than its value, so the lambda stays stable and
                // the press reads the facts current at that moment.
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

// Ends the take when it can be ended (or the end can be retried), otherwise begins one.
private fun beginOrEnd(rider: RiderControl, control: State<RemoteControlFacts>) {
    if (control.value.canEnd || control.value.canRetryEnd) {
        rider.end()
    } else {
        rider.begin()
    }
}

// Content of the viewfinder box: the replay picture, the cover, the gestures, the status line
// and the countdown, all sized to the box that fits the picture's aspect.
@Composable
private fun BoxWithConstraintsScope.RemoteViewfinderContent(
    poster: Bitmap?,
    nativePicture: Boolean,
    replay: RiderReplay,
    live: Boolean,
    controls: RemoteViewfinderControls?,
    shownState: State<RiderReplay.View>,
    failed: Boolean,
    title: String,
    controlState: State<RiderControl.View>,
    selectedHere: Boolean,
    shown: State<RiderReplay.View>,
    surface: MutableState<SurfaceView?>,
    surfaceSince: MutableState<Long?>,
    remote: State<RemoteViewfinderControls.View>,
    state: State<RiderPreview.View>,
) {
    // Uses the replay's own aspect, falling back to the poster's width over height (1920 by 1080
    // gives about 1.78); with neither, the aspect is null.
    val aspect = shown.value.aspect ?: poster?.let { it.width.toFloat() / it.height }
    val box = RiderReplay.box(maxWidth, aspect, maxHeight)
    if (shown.value.pictureShown && nativePicture) {
        val pictureReplay = shown.value.picture
        ReplayPicture(
            replay,
            pictureReplay,
            Modifier.size(box.first.dp, box.second.dp),
            remember {
                { view: SurfaceView? ->
                    surface.value = view
                    // Elapsed realtime is monotonic, so the attach time survives wall-clock
                    // changes; a detached surface clears it.
                    surfaceSince.value = if (view != null) SystemClock.elapsedRealtime() else null
                }
            },
        )
    }
    // Drawn after the picture, so inside the box the cover sits on top of it until the take is
    // live.
    if (!live) {
        ViewfinderCover(poster, Modifier.size(box.first.dp, box.second.dp))
    }
    if (controls != null) {
        RemoteViewfinderGestures(
            controls = controls,
            remote = remote.value,
            pictureShown = live,
            width = box.first,
            height = box.second,
        )
    }
    RemoteStatusLine(state.value, shownState, live, failed, title)
    RemoteCountdown(controlState, selectedHere)
}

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

/**
 * The cover drawn over the remote viewfinder: the poster bitmap, muted, when there is one, and a
 * camera icon when there is not.
 *
 * @param poster The remote's current/last poster frame, shown muted. null falls back to an icon.
 */
@Composable
private fun ViewfinderCover(poster: Bitmap?, modifier: Modifier) {
    Box(modifier.background(Pose.sunken), contentAlignment = Alignment.Center) {
        if (poster != null) {
            // Keyed on the poster instance, so the wrapper is rebuilt only when a different bitmap
            // arrives, not on every recomposition.
            val bitmap = remember(poster) { poster.asImageBitmap() }
            // Fit keeps the whole frame visible; any space left over shows the sunken background
            // behind it, and the 0.7 alpha mutes the frame against that background.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(0.7f),
                contentScale = ContentScale.Fit,
            )
        } else {
            Icon(
                Icons.Rounded.Videocam,
                contentDescription = null,
                tint = Pose.textDisabled,
                modifier = Modifier.offset(y = (-64).dp).size(56.dp),
            )
        }
    }
}

@Composable
fun BoxScope.RemoteViewfinderGestures(
    controls: RemoteViewfinderControls,
    remote: RemoteViewfinderControls.View,
    pictureShown: Boolean,
    width: Float,
    height: Float,
) {
    // Tap to focus, long press to lock focus, double tap to focus the centre unlocked,
    // and pinch to zoom. The overlay has the size of the shown picture.
    if (remote.supported != true || !remote.ready || !pictureShown || width <= 0f || height <= 0f) {
        return
    }
    // Last focus point for the ring, and the zoom of a pinch in progress.
    var ring by remember { mutableStateOf<Offset?>(null) }
    var pinch by remember { mutableStateOf<Float?>(null) }
    val latest = rememberUpdatedState(remote)
    // Both pointerInput blocks are keyed on Unit and never restart, so they read the camera state
    // and callback through these holders to get current values.
    val change = rememberUpdatedState(controls::change)
    // A different requested zoom invalidates a pending pinch factor.
    LaunchedEffect(remote.requested?.zoom) {
        pinch = null
    }
    Box(
        modifier = Modifier
            .size(width.dp, height.dp)
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap = { at -> ring = at; change.value(focusPayload(at, size = size, lock = false)) },
                    onLongPress = { at -> ring = at; change.value(focusPayload(at, size = size, lock = true)) },
                    onDoubleTap = { ring = null; change.value(CameraSettingsPayload(null, 0.5f, 0.5f, false)) },
                )
            }
            .pointerInput(Unit) {
                detectTransformGestures { _, _, zoomChange, _ ->
                    if (zoomChange == 1f) return@detectTransformGestures
                    val camera = latest.value
                    val applied = camera.applied
                    // A running pinch builds on its own last value instead of waiting for the
                    // camera to report it back. Otherwise it starts from the requested zoom, then
                    // the applied zoom, then 1. For example, a base of 2 with a zoomChange of 1.5
                    // asks for 3 before clamping.
                    val base = pinch ?: camera.requested?.zoom ?: applied?.zoom ?: 1f
                    val next = clampZoom(base * zoomChange, applied?.zoomMin, applied?.zoomMax)
                    pinch = next
                    change.value(CameraSettingsPayload(zoom = next))
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        ring?.let { FocusRing(it) }
    }
}
