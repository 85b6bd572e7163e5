package video.pose.app.ui

import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicReference
import video.pose.app.camera.CaptureController
import video.pose.app.rider.RiderControl
import video.pose.app.ui.home.Face
import video.pose.app.ui.home.StopThisCameraPill
import video.pose.app.ui.theme.DarkSurface
import video.pose.app.ui.theme.Pose
import video.pose.core.protocol.CameraSettingsPayload

/** How many times a viewfinder that shows no frame yet re-asks the owner to make it visible. */
public const val VIEWFINDER_REASKS = 5

/** The wait before each of those re-asks. */
public const val VIEWFINDER_REASK_MS = 800L

/**
 * The map from a buffer frame to the view's pixels, as one matrix: rotate the buffer upright, fit it into the view —
 * inside it normally, covering it (bleeding off the shorter axis) when [cover] is set — center, then mirror when
 * [mirror] is set. Inverted, it maps a tap back onto the picture.
 */
public fun viewfinderTransform(
    bufferWidth: Int,
    bufferHeight: Int,
    viewWidth: Int,
    viewHeight: Int,
    rotation: Int,
    cover: Boolean = false,
    mirror: Boolean = false,
): Matrix {
    val matrix = Matrix()
    matrix.postRotate(rotation.toFloat())
    val bounds = RectF(0f, 0f, bufferWidth.toFloat(), bufferHeight.toFloat())
    matrix.mapRect(bounds)
    // After the rotation the picture's bounds can start at negative coordinates. This shift moves
    // them back to the origin. For example, a 1920x1080 buffer turned 90° maps to (-1080, 0)..(0,
    // 1920) and is moved right by 1080.
    matrix.postTranslate(-bounds.left, -bounds.top)
    // Uniform scale, so the picture never distorts. Take a 1080x1920 rotated buffer in a 1080x2400
    // view: fitting gives min(1.0, 1.25) = 1.0, and covering gives max = 1.25, making the picture
    // 1350x2400.
    val scale =
        if (cover) maxOf(viewWidth / bounds.width(), viewHeight / bounds.height())
        else minOf(viewWidth / bounds.width(), viewHeight / bounds.height())
    matrix.postScale(scale, scale)
    // Centers the scaled picture on both axes. A negative offset means it bleeds off that side:
    // with the cover example, (1080 - 1350) / 2 = -135 on each side.
    matrix.postTranslate((viewWidth - bounds.width() * scale) / 2f, (viewHeight - bounds.height() * scale) / 2f)
    // Mirrors about the view center after centering, so the flipped picture stays in the same
    // place.
    if (mirror) matrix.postScale(-1f, 1f, viewWidth / 2f, viewHeight / 2f)
    return matrix
}

/**
 * The `TextureView` transform that gives the [viewfinderTransform] geometry: it undoes the platform's own mapping of
 * the buffer (rotated by the sensor orientation and stretched to the whole view) and then applies the viewfinder one.
 */
public fun viewfinderTextureTransform(
    bufferWidth: Int,
    bufferHeight: Int,
    viewWidth: Int,
    viewHeight: Int,
    rotation: Int,
    sensorOrientation: Int,
    cover: Boolean = false,
    front: Boolean = false,
): Matrix {
    val buffer = Matrix()
    buffer.postRotate(sensorOrientation.toFloat())
    val bounds = RectF(0f, 0f, bufferWidth.toFloat(), bufferHeight.toFloat())
    buffer.mapRect(bounds)
    buffer.postTranslate(-bounds.left, -bounds.top)
    // The platform stretches the rotated buffer to the whole view, on each axis separately.
    // Undoing that needs this non-uniform scale.
    buffer.postScale(viewWidth / bounds.width(), viewHeight / bounds.height())
    // The platform mapping is mirrored for the front camera here. The viewfinder mapping below
    // mirrors it again, so the net picture follows [viewfinderTransform] exactly.
    if (front) buffer.postScale(-1f, 1f, viewWidth / 2f, viewHeight / 2f)
    return Matrix().also { transform ->
        check(buffer.invert(transform))
        // The inverse comes first: view pixels go back to buffer space, then out through the
        // viewfinder geometry.
        transform.postConcat(
            viewfinderTransform(bufferWidth, bufferHeight, viewWidth, viewHeight, rotation, cover, front),
        )
    }
}

/** A view pixel into the [viewfinderTransform] view, as a 0..1 point on the picture, or null when it fell in a gap. */
public fun viewfinderFocusPoint(
    transform: Matrix,
    x: Float,
    y: Float,
    width: Int,
    height: Int,
): Pair<Float, Float>? {
    // A zero size would divide by zero below.
    if (width <= 0 || height <= 0) return null
    val inverse = Matrix()
    if (!transform.invert(inverse)) return null
    val point = floatArrayOf(x, y)
    inverse.mapPoints(point)
    // The inverse maps a view pixel into buffer pixels. The 0.01 slack absorbs float rounding on
    // the picture's edge. Anything farther out is in a letterbox gap.
    if (point[0] < -0.01f || point[0] > width + 0.01f || point[1] < -0.01f || point[1] > height + 0.01f) return null
    // Clamps the slack back into 0..1. For example, (960, 540) in a 1920x1080 buffer gives (0.5,
    // 0.5).
    return (point[0] / width).coerceIn(0f, 1f) to (point[1] / height).coerceIn(0f, 1f)
}

/**
 * The [CaptureController] viewfinder in a full-size box, with taps for focus and pinches for zoom. [chrome] draws over
 * it and gets the viewfinder state, whether the picture is live, and a way to send camera settings.
 */
@Composable
public fun ViewfinderSurface(
    owner: CaptureController,
    modifier: Modifier = Modifier,
    onFocus: (Offset, Boolean) -> Unit = { _, _ -> },
    /** Fill the box, bleeding off the shorter axis, instead of fitting the picture inside it. */
    cover: Boolean = false,
    chrome: @Composable BoxScope.(ViewfinderUi) -> Unit,
) {
    val stateValue = owner.viewfinder.collectAsStateWithLifecycle()
    val state by stateValue
    val surfaceHandle = state.handle
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    // The viewfinder is visible to the owner only while the screen is resumed.
    var resumed by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(owner, surfaceHandle, lifecycle) {
        fun visible() {
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            // `resumed` is updated even with no handle. The owner only hears about a handle that
            // exists.
            surfaceHandle?.let { owner.setViewfinderVisible(it, resumed) }
        }
        val observer = LifecycleEventObserver { _, _ -> visible() }
        lifecycle.addObserver(observer)
        // Applies the current lifecycle state at once, instead of waiting for the next event.
        visible()
        onDispose {
            lifecycle.removeObserver(observer)
            // Runs whenever the owner, handle or lifecycle changes. The old handle is hidden
            // before the new effect reports the new one.
            surfaceHandle?.let { owner.setViewfinderVisible(it, false) }
        }
    }
    // Follows display changes while this viewfinder is shown.
    DisposableEffect(owner, surfaceHandle, context) {
        val displays = context.getSystemService(DisplayManager::class.java)
        val listener = DisplayChangeListener(surfaceHandle, owner)
        // Callbacks arrive on the main thread.
        displays?.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        onDispose { displays?.unregisterDisplayListener(listener) }
    }
    val surfaceState = remember { mutableStateOf<Surface?>(null) }
    var surface by surfaceState
    // Hands the TextureView's surface to the owner once it is valid and the screen is resumed.
    LaunchedEffect(owner, surfaceHandle, resumed, surface) {
        val current = surface
        // A released surface must not be handed over. This effect runs again when a new surface
        // arrives or the screen resumes.
        if (resumed && surfaceHandle != null && current != null && current.isValid) {
            owner.attachViewfinder(surfaceHandle, current, state.width, state.height)
        }
    }
    // Written from layout callbacks and read from the gesture coroutine. It is remembered without
    // keys, so it outlives recompositions.
    val mapping = remember { AtomicReference(Matrix()) }
    // The surface that has shown a frame; forgotten whenever the owner has no surface or is not READY.
    val frameSurfaceState = remember { mutableStateOf<Surface?>(null) }
    var frameSurface by frameSurfaceState
    LaunchedEffect(state.surface, state.phase) {
        // Clearing it means `live` needs a fresh frame after every restart or surface loss.
        if (state.surface == null || state.phase != CaptureController.ViewfinderPhase.READY) frameSurface = null
    }
    // Live only when a frame reached the very surface the owner streams to and the owner is READY.
    val live = surface != null && frameSurface === surface && state.surface === surface &&
        state.phase == CaptureController.ViewfinderPhase.READY
    // While the owner is preparing or ready but no frame shows, re-ask a bounded number of times.
    var reasks by remember(surfaceHandle) { mutableStateOf(0) }
    // `reasks` is not a key, so raising it does not start another wait by itself. A further re-ask
    // waits until one of these keys changes.
    LaunchedEffect(owner, surfaceHandle, resumed, live, state.phase, state.cameraInUse) {
        if (surfaceHandle == null ||
            !resumed ||
            live ||
            state.phase != CaptureController.ViewfinderPhase.PREPARING && state.phase != CaptureController.ViewfinderPhase.READY ||
            reasks >= VIEWFINDER_REASKS
        ) return@LaunchedEffect
        // Cancelled if any key changes during the wait.
        delay(VIEWFINDER_REASK_MS)
        // Reads the owner's current value, not the composed one, since the handle may have been
        // replaced during the delay.
        if (owner.viewfinder.value.handle != surfaceHandle) return@LaunchedEffect
        reasks += 1
        owner.setViewfinderVisible(surfaceHandle, true)
    }
    // Keyed so chrome gets a stable lambda. With no handle, settings are dropped.
    val apply: (CameraSettingsPayload) -> Unit =
        remember(surfaceHandle, owner) { { settings -> surfaceHandle?.let { owner.applyViewfinderSettings(it, settings) } } }
    // The gesture blocks restart only on handle and size changes. These holders let them read the
    // latest live flag, settings, geometry, callback and cover mode.
    val currentLive by rememberUpdatedState(live)
    val currentApply by rememberUpdatedState(apply)
    val currentApplied by rememberUpdatedState(state.applied)
    val currentGeometry by rememberUpdatedState(state)
    val currentOnFocus by rememberUpdatedState(onFocus)
    val currentCover by rememberUpdatedState(cover)

    // Keeps the tap mapping and the TextureView's transform in step with the current geometry and view size.
    fun transform(view: TextureView) {
        val geometry = currentGeometry
        // Zero sizes would make the scale infinite and the texture transform's invert check throw.
        if (view.width > 0 && view.height > 0 && geometry.width > 0 && geometry.height > 0) {
            mapping.set(
                viewfinderTransform(
                    geometry.width,
                    geometry.height,
                    view.width,
                    view.height,
                    geometry.rotation,
                    currentCover,
                    geometry.front,
                ),
            )
            view.setTransform(
                viewfinderTextureTransform(
                    geometry.width,
                    geometry.height,
                    view.width,
                    view.height,
                    geometry.rotation,
                    geometry.sensorOrientation,
                    currentCover,
                    geometry.front,
                ),
            )
        }
    }

    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // `key` recreates the TextureView when the handle or the buffer size changes.
        if (surfaceHandle != null && state.width > 0 && state.height > 0) {
            key(surfaceHandle, state.width, state.height) {
                AndroidView(
                    factory = { factoryContext ->
                        TextureView(factoryContext).apply {
                            // The view size is known only after layout, and every resize needs a
                            // new mapping.
                            addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
                                transform(view as TextureView)
                            }
                            // The listener gets the states rather than values, so it reads the
                            // current state and surface when called and writes surface changes
                            // back into composition.
                            surfaceTextureListener = ViewfinderTextureListener(
                                owner,
                                surfaceHandle,
                                stateValue,
                                surfaceState,
                                frameSurfaceState,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        transform(view)
                        view.alpha = if (live) 1f else 0f
                    },
                )
            }
        }
        // Tap focuses at a point, long press focuses and locks, double tap releases; a pinch zooms.
        Box(
            Modifier.fillMaxSize()
                .pointerInput(surfaceHandle, state.width, state.height) {
                    // Restarted only when the handle or buffer size changes. `state.width` and
                    // `state.height` below are the values from that start.
                    detectTapGestures(
                        onTap = { point ->
                            if (currentLive) {
                                viewfinderFocusPoint(mapping.get(), point.x, point.y, state.width, state.height)?.let { (x, y) ->
                                    currentApply(CameraSettingsPayload(null, x, y, aeLock = false, focusLock = false))
                                    currentOnFocus(point, false)
                                }
                            }
                        },
                        onLongPress = { point ->
                            if (currentLive) {
                                viewfinderFocusPoint(mapping.get(), point.x, point.y, state.width, state.height)?.let { (x, y) ->
                                    currentApply(CameraSettingsPayload(null, x, y, aeLock = true, focusLock = true))
                                    currentOnFocus(point, true)
                                }
                            }
                        },
                        onDoubleTap = { if (currentLive) currentApply(CameraSettingsPayload(aeLock = false, focusLock = false)) },
                    )
                }
                .pointerInput(surfaceHandle, state.width, state.height) {
                    // `zoom` is the change since the last event, so it multiplies into the applied
                    // zoom. For example, applied 2.0 times a 1.1 pinch step gives 2.2, clamped to
                    // zoomMin..zoomMax.
                    detectTransformGestures { _, _, zoom, _ ->
                        if (!currentLive) return@detectTransformGestures
                        // Until the owner reports applied settings, pinches are ignored. A null
                        // applied zoom counts as 1.
                        currentApplied?.let { applied ->
                            currentApply(CameraSettingsPayload(zoom = clampZoom((applied.zoom ?: 1f) * zoom, applied.zoomMin, applied.zoomMax)))
                        }
                    }
                },
        )
        // Drawn last, so it sits above the picture and the gesture layer.
        chrome(ViewfinderUi(state, live, apply))
    }
}

/**
 * The local viewfinder: this phone's camera preview with its status, the record control when one is given, a way to
 * open the viewfinder again, and zoom and focus controls.
 */
@Composable
public fun LocalViewfinderScreen(
    owner: CaptureController,
    onClose: () -> Unit,
    recording: RiderControl? = null,
    local: Face.ThisCamera? = null,
) {
    DarkSurface {
        ViewfinderSurface(owner = owner) { ui ->
            val state = ui.state
            val surfaceHandle = state.handle
            val live = ui.live
            val apply = ui.apply
            ViewfinderTop(
                local = local,
                phase = state.phase,
                onClose = onClose,
                onStop = remember(owner) { { owner.safetyStop() } },
                modifier = Modifier.align(Alignment.TopCenter),
            )
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.65f))
                    .padding(Pose.gutter),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The `else` branch covers PREPARING, READY and any other phase. Its text depends
                // only on whether a frame is live.
                val status = when (state.phase) {
                    CaptureController.ViewfinderPhase.STOPPED ->
                        t("Camera stopped.", "\u76f8\u673a\u5df2\u505c\u6b62\u3002")
                    CaptureController.ViewfinderPhase.FAILED ->
                        state.failure ?: t("Camera unavailable.", "\u76f8\u673a\u4e0d\u53ef\u7528\u3002")
                    CaptureController.ViewfinderPhase.WAITING_FOR_RECORDING ->
                        t(
                            "Recording. The viewfinder will appear when recording ends.",
                            "\u6b63\u5728\u5f55\u5236\uff0c\u5f55\u50cf\u7ed3\u675f\u540e\u4f1a\u663e\u793a\u53d6\u666f\u5668\u3002",
                        )
                    CaptureController.ViewfinderPhase.CLOSED ->
                        t("Viewfinder closed.", "\u53d6\u666f\u5668\u5df2\u5173\u95ed\u3002")
                    else ->
                        if (live) {
                            t("Live · this phone", "\u5b9e\u65f6 \u00b7 \u672c\u673a")
                        } else {
                            t("Opening the viewfinder…", "\u6b63\u5728\u6253\u5f00\u53d6\u666f\u5668\u2026")
                        }
                }
                Text(
                    status,
                    color = Pose.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (recording != null) {
                    val run by recording.view.collectAsStateWithLifecycle()
                    // When the run can end, STOP replaces REC. Otherwise REC shows, enabled only
                    // when a run can begin.
                    if (run.canEnd) {
                        PrimaryButton(t("STOP", "\u505c\u6b62"), onClick = { recording.end() })
                    } else {
                        PrimaryButton("REC", onClick = { recording.begin() }, enabled = run.canBegin)
                    }
                }
                // With no viewfinder, or a failed one, this is the way to open it again.
                if (surfaceHandle == null || state.phase == CaptureController.ViewfinderPhase.FAILED) {
                    PrimaryButton(t("Open viewfinder", "\u6253\u5f00\u53d6\u666f\u5668"), onClick = { owner.openViewfinder() })
                }
                ZoomRow(
                    applied = state.applied,
                    enabled = live,
                    cameraOpen = live,
                    onSettings = apply,
                )
                FocusRow(
                    applied = state.applied,
                    enabled = live,
                    onSettings = apply,
                )
                val focusState = focusStateText(state.applied?.focusState)
                if (focusState != null) {
                    Text(
                        focusState,
                        color = Pose.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/** The top bar: a title and Close, plus the stop pill while this phone films or waits for a recording to end. */
@Composable
public fun ViewfinderTop(
    local: Face.ThisCamera?,
    phase: CaptureController.ViewfinderPhase,
    onClose: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.65f))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                t("This phone’s viewfinder", "\u672c\u673a\u53d6\u666f\u5668"),
                color = Pose.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            GhostButton(
                t("Close", "\u5173\u95ed"),
                onClick = onClose,
                modifier = Modifier.width(100.dp).heightIn(min = Pose.buttonHeight),
            )
        }
        // The pill shows while this phone is a camera or a recording holds the viewfinder back.
        if (local != null || phase == CaptureController.ViewfinderPhase.WAITING_FOR_RECORDING) {
            StopThisCameraPill(onStop = onStop)
        }
    }
}
