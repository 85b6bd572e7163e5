/*
 * Arranges caller-supplied compare panes on screen, or hands the whole screen to CompareSeam when
 * phone labels are given and side by side is off. CompareLayout picks a layout from the pane
 * count, the orientation and the maximized flag. It builds one PaneZoom bundle that every PaneCell
 * shares, so the zoom stepper's open flag has a single owner. Each PaneCell draws the pane content
 * under an input box that handles pinch and pan, double-tap reset and selection, and only the
 * focused cell shows the maximize and zoom controls. onDoubleTap is a hand-written detector that
 * watches raw pointer events so it can sit alongside the transform detector and the selectable
 * click.
 */
package video.pose.app.ui.album.compare

import android.content.res.Configuration
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.album.ZoomStepper
import video.pose.app.ui.album.ViewingButton
import video.pose.app.ui.album.viewingDisc
import video.pose.app.ui.album.player.CompareSeam
import video.pose.app.ui.album.player.COMPARE_MIN_TARGET
import video.pose.app.ui.calls.presentFloatingBounds
import video.pose.app.ui.calls.LocalPresentPictureOnly
import video.pose.app.ui.theme.Pose

/**
 * Step factor for the pane stepper: plus sends 1.4 and minus sends 1/1.4 ≈ 0.714, so one press
 * each way gives factors whose product is 1.
 */
private const val ZOOM_STEP = 1.4f
/**
 * Shared by the zoom button, the maximize disc and the stepper buttons so that they line up at one
 * size.
 */
private val PaneButtonSize = 44.dp

/** Lays out up to four compare panes, or the phone seam when phone labels are given side by side is off. */
@Composable
internal fun CompareLayout(
    view: CompareView,
    modifier: Modifier = Modifier,
    onTapPane: (Int) -> Unit = {},
    onToggleMaximize: () -> Unit = {},
    onTransform: ((Int, Offset, Offset, Float) -> Unit)? = null,
    onZoom: ((Int, Float?) -> Unit)? = null,
    zoomScale: (Int) -> Float = { 1f },
    doubleTapReset: Boolean = true,
    sideBySide: Boolean = false,
    phoneLabels: List<String>? = null,
    phoneLocked: Boolean = true,
    phoneMaximized: Boolean = false,
    maximizedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    onPhoneLock: () -> Unit = {},
    phoneSpeed: Float = 1f,
    onPhoneSpeed: () -> Unit = {},
    overlay: @Composable BoxScope.(Int) -> Unit = {},
    pane: @Composable (Int) -> Unit,
) {
    // The pane count is the number of offsets. The focus is clamped into range: with n = 3, a
    // focus of 5 becomes 2. n = 0 maps to 0 because coerceIn(0, -1) would throw.
    val n = view.offsetsUs.size
    val focus = if (n == 0) 0 else view.focus.coerceIn(0, n - 1)
    // A change of focus or pane count leaves the maximized view.
    LaunchedEffect(focus, n) { maximizedState.value = false }
    // The stepper's open flag lives here and not in each cell, so tapping a pane or changing the
    // focus can close it.
    val zoomOpen = remember { mutableStateOf(false) }
    // A change of focus closes the zoom stepper.
    LaunchedEffect(focus) { zoomOpen.value = false }
    // Orientation only matters for the two-pane case below.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Flips the possibly hoisted maximized flag first and then tells the caller. The flag defaults
    // to state remembered in this call.
    val maximize = {
        maximizedState.value = !maximizedState.value
        onToggleMaximize()
    }
    // Any pane tap closes the zoom stepper before the index is reported.
    val tap = { index: Int ->
        zoomOpen.value = false
        onTapPane(index)
    }
    // Built only when onZoom is given. A null PaneZoom removes the zoom button, the stepper and
    // the double-tap reset from every cell. Reading zoomOpen.value here makes a toggle recompose
    // the cells.
    val zoom = onZoom?.let {
        PaneZoom(
            open = zoomOpen.value,
            toggle = { zoomOpen.value = !zoomOpen.value },
            scale = zoomScale,
            change = it,
            doubleTap = doubleTapReset,
        )
    }
    // The seam path uses phoneMaximized instead of maximizedState, and passes on neither overlay,
    // onToggleMaximize nor doubleTapReset. The LaunchedEffects above still run.
    if (phoneLabels != null && !sideBySide) {
        CompareSeam(
            view = view,
            labels = phoneLabels,
            locked = phoneLocked,
            maximized = phoneMaximized,
            onSelectPane = onTapPane,
            onToggleLock = onPhoneLock,
            modifier = modifier,
            playbackChip = {
                TextButton(onClick = onPhoneSpeed) {
                    // A Float renders with a decimal, so speed 1f shows as "1.0×" and 1.5f as
                    // "1.5×".
                    Text("${phoneSpeed}×")
                }
            },
            zoomPill = if (onZoom == null) null else {
                {
                    // This pill steps by 0.8 and 1.25, whose product is 1. Reset sends the factor
                    // that brings the focused pane back to 1: a scale of 2.5 gives 0.4. The floor
                    // of 0.01 avoids division by zero and caps that factor at 100.
                    ZoomStepper(
                        zoomScale(focus),
                        true,
                        { onZoom(focus, 0.8f) },
                        { onZoom(focus, 1f / zoomScale(focus).coerceAtLeast(0.01f)) },
                        { onZoom(focus, 1.25f) },
                        buttonSize = COMPARE_MIN_TARGET,
                    )
                }
            },
            onTransform = onTransform,
            zoomScale = zoomScale,
            pane = pane,
        )
        // The grid below is skipped entirely on the seam path.
        return
    }
    Box(modifier.fillMaxSize()) {
        // Branch order matters here. An empty view draws nothing, and the maximized flag outranks
        // every grid, showing only the focused pane at full size.
        when {
            n == 0 -> Unit
            maximizedState.value -> PaneCell(
                focus,
                focus,
                maximized = true,
                tap,
                maximize,
                onTransform,
                zoom,
                overlay,
                pane,
                Modifier.fillMaxSize(),
            )
            // Two panes stack vertically in portrait unless side by side is requested. Otherwise
            // the next branch puts them in a row.
            n == 2 && !landscape && !sideBySide -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PaneCell(0, focus, false, tap, maximize, onTransform, zoom, overlay, pane, Modifier.weight(1f).fillMaxWidth())
                PaneCell(1, focus, false, tap, maximize, onTransform, zoom, overlay, pane, Modifier.weight(1f).fillMaxWidth())
            }
            n == 2 -> Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                PaneCell(0, focus, false, tap, maximize, onTransform, zoom, overlay, pane, Modifier.weight(1f).fillMaxHeight())
                PaneCell(1, focus, false, tap, maximize, onTransform, zoom, overlay, pane, Modifier.weight(1f).fillMaxHeight())
            }
            else -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Top half of a two-by-two grid. Each row takes weight 1 of the column height.
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    PaneCell(0, focus, false, tap, maximize, onTransform, zoom, overlay, pane, Modifier.weight(1f).fillMaxHeight())
                    PaneCell(1, focus, false, tap, maximize, onTransform, zoom, overlay, pane, Modifier.weight(1f).fillMaxHeight())
                }
                // With n == 3, pane 2 is the only weighted child of this row, so it spans the full
                // width.
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    PaneCell(2, focus, false, tap, maximize, onTransform, zoom, overlay, pane, Modifier.weight(1f).fillMaxHeight())
                    if (n == 4) PaneCell(3, focus, false, tap, maximize, onTransform, zoom, overlay, pane, Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
    }
}

/** One selectable compare pane with its overlay and, when focused, its zoom and maximize controls. */
@Composable
private fun PaneCell(
    index: Int,
    focus: Int,
    maximized: Boolean,
    onTapPane: (Int) -> Unit,
    onToggleMaximize: () -> Unit,
    onTransform: ((Int, Offset, Offset, Float) -> Unit)?,
    zoom: PaneZoom?,
    overlay: @Composable BoxScope.(Int) -> Unit,
    pane: @Composable (Int) -> Unit,
    modifier: Modifier,
) {
    // This flag drives the border, the selectable state and whether the controls appear.
    val focused = focus == index
    // Every cell gets the 1dp padding, and the border draws inside the cell's bounds, so focusing
    // a pane does not change its size.
    Box(
        modifier
            .padding(1.dp)
            .border(if (focused) 1.dp else 0.dp, if (focused) MaterialTheme.colorScheme.primary else Color.Transparent),
    ) {
        // The pane content starts below an 80dp top band.
        Box(Modifier.fillMaxSize().padding(top = 80.dp)) {
            Box(Modifier.fillMaxSize()) { pane(index) }
            // Reports the centroid, the pan and the zoom factor; rotation is dropped. panZoomLock
            // = false lets pan and zoom arrive together. The detector is keyed by index.
            val gesture = if (onTransform == null) Modifier else Modifier.pointerInput(index) {
                detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
                    onTransform(index, centroid, pan, zoom)
                }
            }
            // A double tap passes null, which the stepper also uses for reset.
            val reset = if (zoom != null && zoom.doubleTap) {
                Modifier.pointerInput(index) { onDoubleTap { zoom.change(index, null) } }
            } else Modifier
            // This box is drawn after the pane content and matches its size, so it sits on top and
            // receives touches before the content does. It carries the transform, the double-tap
            // reset and the selection click.
            Box(
                Modifier
                    .matchParentSize()
                    .then(gesture)
                    .then(reset)
                    .selectable(focused, onClick = { onTapPane(index) })
                    .testTag("compare-pane-$index"),
            )
        }
        // Placed in the outer box and after the content, so the overlay can also cover the 80dp
        // top band.
        overlay(index)
        // Controls appear on the focused pane only, and not while LocalPresentPictureOnly is true.
        if (focused && !LocalPresentPictureOnly.current) {
            Column(
                Modifier.align(Alignment.TopEnd).padding(top = 30.dp, end = 6.dp)
                    .presentFloatingBounds(obstacle = true),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.End,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (zoom != null) {
                        ViewingButton(
                            Icons.Rounded.Search,
                            t("Zoom", "缩放"),
                            PaneButtonSize,
                            selected = zoom.open,
                            onClick = zoom.toggle,
                        )
                    }
                    Box(
                        Modifier
                            .size(PaneButtonSize)
                            .viewingDisc()
                            .clickable(role = Role.Button, onClick = onToggleMaximize)
                            .semantics(mergeDescendants = false) {
                                // The Icon below has no description, so the disc supplies one that
                                // matches the current state.
                                contentDescription = if (maximized) t("Restore", "还原") else t("Maximize", "放大")
                            }
                            .testTag("compare-maximize"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (maximized) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
                            null,
                            Modifier.size(22.dp),
                            Pose.textPrimary,
                        )
                    }
                }
                // The stepper opens under the button row. Reset passes null, and minus and plus
                // pass 1/ZOOM_STEP and ZOOM_STEP.
                if (zoom != null && zoom.open) {
                    ZoomStepper(
                        zoom.scale(index),
                        true,
                        { zoom.change(index, 1f / ZOOM_STEP) },
                        { zoom.change(index, null) },
                        { zoom.change(index, ZOOM_STEP) },
                        buttonSize = PaneButtonSize,
                    )
                }
            }
        }
    }
}

/**
 * Calls [action] when a second tap ends near the previous one within the double-tap timeout.
 * Pointer events are observed without being consumed.
 */
private suspend fun PointerInputScope.onDoubleTap(
    action: () -> Unit,
) {
    // These are declared outside awaitEachGesture, so they carry the first tap into the next
    // gesture. 0 and Unspecified mean no first tap is pending.
    var lastUp = 0L
    var lastPosition = Offset.Unspecified
    awaitEachGesture {
        // Still counts a down that another handler has already consumed.
        val down = awaitFirstDown(requireUnconsumed = false)
        var up = awaitPointerEvent()
        while (true) {
            // If the tracked pointer is missing from an event, the gesture is dropped without
            // touching the stored tap.
            val change = up.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
            if (!change.pressed) break
            up = awaitPointerEvent()
        }
        // The loop only breaks after finding this pointer unpressed, so first cannot fail here.
        val finger = up.changes.first { it.id == down.id }
        // If touchSlop were 8 px, the second lift would have to land within 32 px of the first.
        val near = lastPosition != Offset.Unspecified &&
            (finger.position - lastPosition).getDistance() < viewConfiguration.touchSlop * 4f
        // Time is measured from the first lift to the second lift. The second down must not
        // predate the stored lift.
        if (near && finger.uptimeMillis - lastUp < viewConfiguration.doubleTapTimeoutMillis &&
            down.uptimeMillis - lastUp >= 0L
        ) {
            // Clearing the state makes a third tap start a new pair instead of firing again.
            lastUp = 0L
            lastPosition = Offset.Unspecified
            action()
        } else {
            // A tap that does not complete a pair becomes the new first tap, so a slow second tap
            // can still pair with a quick third.
            lastUp = finger.uptimeMillis
            lastPosition = finger.position
        }
    }
}
