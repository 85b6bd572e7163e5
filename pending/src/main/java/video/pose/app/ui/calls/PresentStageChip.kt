/*
 * Renders a call stage that fills its box with the camera views when expanded and, when collapsed,
 * shrinks them into a draggable chip placed at a screen corner. PresentStage derives the chip size
 * and margins in pixels from the screen configuration and keeps them in a PresentFrame state,
 * which the control pill's size callback rebuilds. Dragging is clamped with that frame, and the
 * corner chosen on release is picked from it. The chosen corner lives in localCorner: it is synced
 * from the corner parameter and reported back through onCorner, while expanding and collapsing go
 * through onCollapsed. A swap flag, toggled from the expanded view, flips the camera layout with a
 * mirrored half-turn animation.
 */
package video.pose.app.ui.calls

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Chip layout in pixels: screen size, padding, chip width and height, and the margin kept from the
 * screen edges when a drag is clamped.
 */
@Immutable
private data class PresentFrame(val viewWidth: Float, val viewHeight: Float, val pad: Float, val thumbW: Float, val thumbH: Float, val margin: Float)

/**
 * The chip is drawn only while collapsed, and the full-size cameras, swap button, overlay and
 * control pill only while expanded, so the camera slot is rendered once in either state. Both the
 * chip tap and the pill's collapse action clear swapped, so each switch between states starts
 * unswapped.
 */
@Composable
fun PresentStage(collapsed: Boolean, remote: Boolean, remoteSharing: Boolean, active: Boolean, corner: Corner, modifier: Modifier, freeze: PresentFreeze, onCorner: (String) -> Unit, onCollapsed: (Boolean) -> Unit, onRequestReceive: () -> Unit, cameras: @Composable (Modifier, Boolean) -> Unit, cameraControls: @Composable (Modifier, Boolean) -> Unit) {
    val ctx = LocalContext.current
    val density = LocalDensity.current.density
    val scope = rememberCoroutineScope()
    var swapped by remember { mutableStateOf(false) }
    /**
     * Swap is honoured only while expanded with an active, sharing remote, so the stored flag may
     * stay set while these conditions change without showing a swapped layout.
     */
    val actualSwap = swapped && !collapsed && remote && remoteSharing && active
    var localCorner by remember { mutableStateOf(corner.name) }
    /**
     * Re-syncs the local corner whenever the parameter or active changes; between those changes, a
     * drag end can set localCorner ahead of the caller.
     */
    LaunchedEffect(active, corner) {
        if (corner.name != localCorner) localCorner = corner.name
    }
    // Stores the chosen corner locally and reports it to the caller by name.
    val moveToCorner = remember(onCorner) {
        { target: Corner ->
            localCorner = target.name
            onCorner(target.name)
        }
    }
    /**
     * Starts at the resting value for the initial state, so the chip does not animate on first
     * composition; 0 is hidden and 1 fully shown, and the value drives the alpha, slide and scale
     * below.
     */
    val appearance = remember { Animatable(if (collapsed) 0f else 1f) }
    LaunchedEffect(collapsed) { animateCollapse(appearance, collapsed) }
    var tabPosition by remember { mutableStateOf<Offset?>(null) }
    var drag by remember { mutableStateOf<Offset?>(null) }
    var fromEdge by remember { mutableStateOf(false) }
    val configuration = LocalConfiguration.current
    val viewWidth = configuration.screenWidthDp * density
    val viewHeight = configuration.screenHeightDp * density
    /**
     * Compact screens, under 430 dp tall, use 20% of the width and others 34%; for a 400 x 800 dp
     * screen at density 2 that is 0.34 x 800 = 272 px.
     */
    val preferredWidth = when {
        viewHeight / density < 430f -> viewWidth * 0.20f
        else -> viewWidth * 0.34f
    }
    val thumbW = preferredWidth.coerceIn(110f * density, 196f * density)
    val thumbMinHeight = if (viewHeight / density < 430f) 86f else 108f
    /**
     * Continuing the example, 272 px stays inside 220..392 px for the width, while the height 0.58
     * x 272 = 157.8 px is raised to the 108 dp floor, 216 px.
     */
    val thumbH = (preferredWidth * 0.58f).coerceIn(
        thumbMinHeight * density,
        (if (viewHeight / density < 430f) 116f else 152f) * density
    )
    val margin = if (viewHeight / density < 430f) 10f * density else 12f * density
    val pad = if (viewHeight / density < 430f) 10f * density else 12f * density
    /**
     * Remembered from the first composition; later changes come only from the pill's size
     * callback, and drag clamping and corner picking read this frame rather than the values
     * computed above.
     */
    var geometry by remember { mutableStateOf(PresentFrame(viewWidth = viewWidth, viewHeight = viewHeight, pad = pad, thumbW = thumbW, thumbH = thumbH, margin = margin)) }
    /**
     * Chip origin for each corner, inset by margin; with the example 800 x 1600 px screen, 272 x
     * 216 px chip and 24 px margin, BOTTOM_END gives (504, 1360).
     */
    val fallbackCorner = when (corner) {
        Corner.TOP_START -> Offset(margin, margin)
        Corner.TOP_END -> Offset(viewWidth - thumbW - margin, margin)
        Corner.BOTTOM_START -> Offset(margin, viewHeight - thumbH - margin)
        else -> Offset(viewWidth - thumbW - margin, viewHeight - thumbH - margin)
    }
    /**
     * An active drag takes precedence over the stored tab position, which takes precedence over
     * the corner default; the 140 ms tweens below smooth every change of this target.
     */
    val targetPosition = drag ?: tabPosition ?: fallbackCorner
    val animatedX by animateFloatAsState(targetValue = targetPosition.x, animationSpec = tween(durationMillis = 140, easing = FastOutSlowInEasing), label = "picture-in-picture-drag-x")
    val animatedY by animateFloatAsState(targetValue = targetPosition.y, animationSpec = tween(durationMillis = 140, easing = FastOutSlowInEasing), label = "picture-in-picture-drag-y")
    var lastDelta by remember { mutableStateOf(Offset.Unspecified) }
    /**
     * Animates between 0 and 1 over 180 ms as swapped changes; crossing 0.5 switches the cameras
     * into the flipped wrapper and sets the pill's mirrored flag.
     */
    val swapFraction by animateFloatAsState(targetValue = if (swapped) 1f else 0f, animationSpec = tween(180), label = "swap-flip")
    Box(modifier = modifier.fillMaxSize()) {
        if (!collapsed) {
            when {
                swapFraction < 0.5f -> cameras(Modifier.fillMaxSize(), actualSwap)
                else -> {
                    // The 180 degree Y rotation and the -1 horizontal scale are two horizontal
                    // mirrorings that cancel, so the cameras read the right way round after the
                    // flip.
                    Box(modifier = Modifier.fillMaxSize().graphicsLayer { rotationY = 180f; scaleX = -1f }) { cameras(Modifier.fillMaxSize(), actualSwap) }
                }
            }
        }
        if (collapsed) {
            MockChip(
                modifier = Modifier
                    .offset { IntOffset(animatedX.roundToInt(), animatedY.roundToInt()) }
                    .graphicsLayer {
                        alpha = appearance.value
                        // Inside this block collapsed is always true, so the slide distance is the
                        // full chip width.
                        val swipeOffsetMax = if (collapsed || fromEdge) geometry.thumbW else 0f
                        // Start-side corners slide off to the left and end-side corners to the
                        // right, by thumbW x (1 - appearance); at appearance 0.5 with a 272 px
                        // chip that is 136 px. The side comes from the corner parameter.
                        translationX = if (collapsed || fromEdge) when (corner) {
                            Corner.TOP_START, Corner.BOTTOM_START -> -swipeOffsetMax * (1 - appearance.value)
                            else -> swipeOffsetMax * (1 - appearance.value)
                        } else 0f
                        // A dragged chip grows to 1.06; otherwise the scale runs from 0.85 when
                        // hidden to 1.0 when fully shown.
                        val scaleValue = if (drag != null) 1.06f else (0.85f + (0.15f * appearance.value))
                        scaleX = scaleValue
                        scaleY = scaleValue
                        shadowElevation = if (drag != null) 22f * density else 6f * density
                    },
                corner = localCorner,
                cameraOn = active,
                geometry = geometry,
                drag = drag,
                appearance = appearance,
                onTap = {
                    swapped = false
                    onCollapsed(false)
                },
                onDrag = { event ->
                    val prior = lastDelta
                    if (prior != Offset.Unspecified) {
                        // lastDelta holds the pointer position of the previous event, so diff is
                        // the jump between two consecutive events rather than positionChange.
                        // After a normal event the chip moves by positionChange, clamped to stay
                        // margin px inside each edge: x stays within 24..504 px in the example
                        // frame.
                        val diff = event.position - prior
                        // A jump of more than 40 px ends the drag. The stage expands instead of
                        // moving the chip, fromEdge is set, and tracking is reset before the event
                        // is consumed.
                        if (diff.getDistance() > 40f) {
                            fromEdge = true
                            drag = null
                            onCollapsed(false)
                            lastDelta = Offset.Unspecified
                            event.consume()
                            return@MockChip
                        }
                    }
                    lastDelta = event.position
                    val current = drag ?: tabPosition ?: fallbackCorner
                    drag = Offset(
                        x = (current.x + event.positionChange().x).coerceIn(geometry.margin, geometry.viewWidth - geometry.thumbW - geometry.margin),
                        y = (current.y + event.positionChange().y).coerceIn(geometry.margin, geometry.viewHeight - geometry.thumbH - geometry.margin)
                    )
                    event.consume()
                },
                onDragEnd = { event ->
                    val currentTab = tabPosition ?: fallbackCorner
                    val center = Offset(currentTab.x + (geometry.thumbW / 2f), currentTab.y + (geometry.thumbH / 2f))
                    val final = drag ?: event
                    val resolved = if (final == Offset.Unspecified) center else final
                    val isLeft = resolved.x < geometry.viewWidth / 2f
                    val isTop = resolved.y < geometry.viewHeight / 2f
                    val target = when {
                        // The release point picks the corner by screen half; when neither a drag
                        // nor the event gives a point, the chip centre is used. In an 800 x 1600
                        // px frame, (300, 900) is left of and below the middle, so it maps to
                        // BOTTOM_START.
                        isLeft && isTop -> Corner.TOP_START
                        !isLeft && isTop -> Corner.TOP_END
                        isLeft -> Corner.BOTTOM_START
                        else -> Corner.BOTTOM_END
                    }
                    drag = null
                    lastDelta = Offset.Unspecified
                    fromEdge = false
                    val action = active && target.name != localCorner
                    val doctor: () -> Unit = if (action) {
                        {
                            // The corner is stored and reported only when the call is active and
                            // the corner actually changed; in both cases the stage expands once
                            // the corner animation ends.
                            moveToCorner(target)
                            onCollapsed(false)
                        }
                    } else {
                        { onCollapsed(false) }
                    }
                    onAnimationLoop(scope = scope, targetCorner = target, onAnimationEnd = doctor)
                },
                content = { cameras(Modifier.fillMaxSize(), actualSwap) }
            )
        }
        // The swap button flips swapped only while a remote is sharing on an active call; presses
        // in any other state do nothing.
        if (!collapsed) {
            CycleButton(modifier = Modifier.align(Alignment.TopStart).padding(14.dp), icon = {
                CameraOutline(size = 17.dp, color = Color.White, linePx = density * 2f)
            }, title = "Меняем", style = TextStyle(fontSize = 9.5.sp), shape = RoundedCornerShape(999.dp), onClick = {
                if (remote && remoteSharing && active) swapped = !swapped
            })
            Box(modifier = Modifier.fillMaxSize()) {
                // The overlay appears when there is no remote or the remote is not sharing.
                if (!remoteSharing || !remote) {
                    NotSharingOverlay(ctx = ctx, remoteSharing = remoteSharing, remote = remote)
                }
                Box(modifier = Modifier.align(Alignment.BottomCenter).onSizeChanged { sizes ->
                    val containerWidth = viewWidth
                    val containerHeight = viewHeight
                    // Rebuilds the frame whenever the pill box resizes, but from the screen
                    // configuration rather than the measured size. The compact test reads the
                    // previous frame's height, and the sizing rules match those used for the
                    // initial frame.
                    val resizing = geometry.viewHeight / density < 430f
                    val baseWidth = if (resizing) containerWidth * 0.20f else containerWidth * 0.34f
                    val computedTW = baseWidth.coerceIn(110f * density, 196f * density)
                    val heightMin = if (resizing) 86f else 108f
                    val computedTH = (baseWidth * 0.58f).coerceIn(heightMin * density, (if (resizing) 116f else 152f) * density)
                    geometry = PresentFrame(thumbW = computedTW, thumbH = computedTH, margin = if (resizing) 10f * density else 12f * density, pad = if (resizing) 10f * density else 12f * density, viewWidth = containerWidth, viewHeight = containerHeight)
                }, content = {
                    ControlPill(modifier = Modifier.padding(bottom = 12.dp), onCollapse = {
                        freeze.freeze()
                        swapped = false
                        onCollapsed(true)
                    }, mirrored = swapFraction >= 0.5f, onControl = { cameraControls(Modifier.fillMaxSize(), actualSwap) })
                })
            }
        }
    }
}
