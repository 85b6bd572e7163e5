/*
 * Builds the full-screen recording stage in Compose: leaving full-screen on BACK, hiding the
 * system bars, stretching content under the safe-drawing insets, and laying the timer, status
 * lines, buttons and shutter over the video. A caller turns a HomeState into status lines with
 * localLines and passes them to LocalControls, which offsets every control by
 * localStageInsets(full) and draws the Shutter. FullScreenBack writes the shared
 * RecordChrome.fullScreen flag. FullScreenBack and ImmersiveBars both undo their effect when they
 * leave the composition, so the normal window comes back without an explicit call.
 */
package video.pose.app.ui.home

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import video.pose.app.rider.RiderControl
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

const val OUTCOME_MS: Long = 3_000L

/**
 * The [RecordChrome] a record tab reads; null where none is provided.
 */
internal val LocalRecordChrome = compositionLocalOf<RecordChrome?> { null }

/** BACK leaves full-screen while it is on; leaving the composition also leaves it. */
@Composable
fun FullScreenBack(chrome: RecordChrome?) {
    // The handler is enabled only while full-screen is on, so at other times BACK goes to the
    // outer handlers as usual.
    BackHandler(enabled = chrome?.fullScreen == true) {
        chrome?.fullScreen = false
    }
    // The effect is keyed on chrome, so when a different chrome is passed, the old effect's
    // onDispose still clears full-screen on the old instance it captured.
    DisposableEffect(chrome) {
        onDispose { chrome?.fullScreen = false }
    }
}

/**
 * Lets the content draw under the safe-drawing insets: it is measured larger by the
 * insets on every side and placed shifted back by the start and top insets.
 */
@Composable
internal fun Modifier.overWindowInsets(on: Boolean): Modifier {
    // When off, the receiver comes back unchanged and no layout wrapper is added.
    if (!on) return this
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val systemBars = WindowInsets.safeDrawing
    val left = systemBars.getLeft(density, direction)
    val top = systemBars.getTop(density)
    val right = systemBars.getRight(density, direction)
    val bottom = systemBars.getBottom(density)
    // With a max width of 400 px and a left inset of 24 px (right 0), the child is measured at
    // exactly 424 px but reports 400 px, and it is placed at x = -24, so the extra width spills
    // past the window edge.
    return layout { measurable, constraints ->
        val w = constraints.maxWidth + left + right
        val h = constraints.maxHeight + top + bottom
        val placeable = measurable.measure(
            constraints.copy(
                minWidth = w, maxWidth = w, minHeight = h, maxHeight = h,
            ),
        )
        // The parent is given the original size, so siblings and the parent's own layout do not
        // shift.
        layout(constraints.maxWidth, constraints.maxHeight) {
            // place, not placeRelative, is used, so the offset is not mirrored under RTL and
            // matches the physical left and top insets read above.
            placeable.place(-left, -top)
        }
    }
}

/** The top safe-drawing inset in dp. */
@Composable
internal fun fullScreenSafeTop(): Dp {
    val density = LocalDensity.current
    return with(density) { WindowInsets.safeDrawing.getTop(this).toDp() }
}

/** The bottom safe-drawing inset in dp. */
@Composable
internal fun fullScreenSafeBottom(): Dp {
    val density = LocalDensity.current
    return with(density) { WindowInsets.safeDrawing.getBottom(this).toDp() }
}

/** Hides the system bars while [on]; they can be swiped back in transiently. */
@Composable
fun ImmersiveBars(on: Boolean) {
    val view = LocalView.current
    // Previews have no real window, so the function returns before any effect is registered.
    if (view.isInEditMode) return
    // Keyed on on, so toggling it disposes the old effect (showing the bars if that one hid them)
    // before the new one runs.
    DisposableEffect(on) {
        val controller: WindowInsetsControllerCompat? =
            view.context.activity()?.window?.let { WindowCompat.getInsetsController(it, view) }
        // With no Activity in the context chain the controller is null, and nothing is hidden.
        if (on && controller != null) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
        onDispose {
            // This reuses the captured on, so bars are shown again only by the effect instance
            // that hid them.
            if (on) controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

/** The enclosing Activity — null under hosts without one. */
private tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/**
 * Where the controls must keep off: nothing while not full-screen, the safe-drawing
 * insets once full-screen.
 */
@Composable
internal fun localStageInsets(full: Boolean): StageInsets {
    // When not full-screen, the default-constructed StageInsets comes back and no window insets
    // are read.
    if (!full) return StageInsets()
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val insets = WindowInsets.safeDrawing
    return with(density) {
        // Pixel insets become dp through the density receiver; start and end take the left and
        // right values for the current layout direction.
        StageInsets(
            top = insets.getTop(this).toDp(),
            bottom = insets.getBottom(this).toDp(),
            start = insets.getLeft(this, direction).toDp(),
            end = insets.getRight(this, direction).toDp(),
        )
    }
}

/** A window that is wider than tall and also short puts the controls along one edge. */
internal fun sideAnchored(width: Dp, height: Dp): Boolean =
    width > height && height < 500.dp

/**
 * This is the touch area, 12 dp larger than the 84 dp ring that Shutter draws.
 */
val SHUTTER_HIT: Dp = 96.dp
/**
 * (96 − 84) / 2 = 6, and 24 − 6 = 18 dp of padding, so the visible ring's edge ends up 24 dp from
 * the bottom.
 */
val SHUTTER_BOTTOM: Dp = 24.dp - (SHUTTER_HIT - 84.dp) / 2
/**
 * The same 18 dp, so the visible ring sits 24 dp from the end edge in side mode.
 */
val SHUTTER_SIDE_END: Dp = 24.dp - (SHUTTER_HIT - 84.dp) / 2
val FLIP_END: Dp = 20.dp
/**
 * 24 + 42 − 24 = 42 dp.
 */
val FLIP_BOTTOM: Dp = 24.dp + 42.dp - 24.dp
/**
 * 42 + 16 + 24 = 82 dp.
 */
val FLIP_ABOVE_SHUTTER: Dp = 42.dp + 16.dp + 24.dp
val ZOOM_BOTTOM: Dp = 164.dp
val SIDE_ZOOM_BOTTOM: Dp = 12.dp
val LINE_BOTTOM: Dp = 216.dp
val SIDE_LINE_BOTTOM: Dp = 68.dp
val SIDE_START: Dp = 24.dp

/**
 * The controls laid over the video: timer, destination, the stop-this-camera pill,
 * the status lines with their buttons, and the shutter.
 */
@Composable
fun LocalControls(
    state: HomeState,
    shown: HomeState,
    lines: List<Pair<String, Boolean>>,
    onRecord: () -> Unit,
    onEnd: () -> Unit,
    onStopWaiting: () -> Unit,
    onStopThisCamera: () -> Unit,
    full: Boolean,
    side: Boolean,
    timer: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    onFreeUpSpace: () -> Unit = {},
    destination: @Composable (Modifier) -> Unit = {},
) {
    val inset = localStageInsets(full)
    // Full-screen while another device runs the recording on this camera.
    val safetyStop = full && state.local != null && !selfRun(state)
    // Side mode with the pill gives 144 dp and side mode without it 108 dp; otherwise 52 dp,
    // whether or not the pill is shown.
    val destinationTop = if (side) if (safetyStop) 144.dp else 108.dp else 52.dp

    Box(modifier) {
        // The start padding is 20 dp (SIDE_START − 4) in side mode and 4 dp otherwise, added to
        // the start inset; destination uses the same value so both line up.
        timer(
            Modifier
                .align(Alignment.TopStart)
                .padding(
                    start = inset.start + if (side) SIDE_START - 4.dp else 4.dp,
                    top = inset.top + 4.dp,
                ),
        )
        destination(
            Modifier
                .align(Alignment.TopStart)
                .padding(
                    start = inset.start + if (side) SIDE_START - 4.dp else 4.dp,
                    top = inset.top + destinationTop,
                )
                .then(if (side) Modifier.fillMaxWidth(0.5f) else Modifier),
        )
        if (safetyStop) {
            // The pill is centred at inset.top + 72 dp and capped at 420 dp wide.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 20.dp, top = inset.top + 72.dp, end = 20.dp)
                    .widthIn(max = 420.dp),
            ) {
                StopThisCameraPill(onStopThisCamera)
            }
        }
        // The lines sit 216 dp above the bottom inset, or 68 dp in side mode, which keeps them
        // above the shutter.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(
                    bottom = inset.bottom + if (side) SIDE_LINE_BOTTOM else LINE_BOTTOM,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            lines.forEach { (text, loud) ->
                // Loud lines are drawn in gold ink, the rest in the on-video ink.
                Text(
                    text,
                    modifier = Modifier
                        .padding(horizontal = 20.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Pose.videoChip)
                        .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = if (loud) Pose.goldInk else Pose.onVideo,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
            // This test reads shown while the storage test below reads state, so the two buttons
            // may reflect different snapshots.
            if (shown.canStopWaiting) {
                StagePlateButton(t("Stop waiting", "停止等待"), onStopWaiting)
            }
            if (ownStorageFull(state)) {
                StagePlateButton(t("Free up space", "释放空间"), onFreeUpSpace)
            }
        }
        // observed is true only when shown.remote is a Face.Recording whose current is true.
        Shutter(
            button = shown.button,
            observed = (shown.remote as? Face.Recording)?.current == true,
            onClick = if (shown.button == RecordAction.REC) onRecord else onEnd,
            hit = SHUTTER_HIT,
            modifier = if (side) {
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = inset.end + SHUTTER_SIDE_END)
            } else {
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = inset.bottom + SHUTTER_BOTTOM)
            },
        )
    }
}

/**
 * The shutter: an 84.dp ring centered in a [hit] sized touch area, with the mark for
 * the current [button] inside it.
 */
@Composable
fun Shutter(
    button: RecordAction,
    observed: Boolean,
    onClick: () -> Unit,
    description: String = label(button),
    hit: Dp = 84.dp,
    modifier: Modifier = Modifier,
) {
    // Only NONE disables the click and greys the ring border.
    val enabled = button != RecordAction.NONE
    // With hit = 96 dp the 6 dp padding leaves the 84 dp ring, and the inner 8 dp padding leaves
    // 68 dp for the mark; with the default hit of 84 dp the first padding is 0.
    Box(
        modifier
            .size(hit)
            .clip(CircleShape)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = description }
            // Center the 84.dp ring inside the hit area.
            .padding((hit - 84.dp) / 2)
            .background(Pose.videoChip, CircleShape)
            .border(4.dp, if (enabled) Pose.videoChipEdge else Pose.recordRingDisabled, CircleShape)
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        when (button) {
            RecordAction.NONE -> Box(
                Modifier.size(64.dp).clip(CircleShape).background(Pose.textDisabled),
            )
            RecordAction.REC -> Box(
                Modifier.size(64.dp).clip(CircleShape).background(Pose.recordDot),
            )
            RecordAction.STOP -> {
                // While observed the square is solid recordDot; otherwise it is filled with
                // recordWell and only its border is recordDot.
                val red = if (observed) Pose.recordDot else Pose.recordWell
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(red)
                        .border(3.dp, Pose.recordDot, RoundedCornerShape(6.dp)),
                )
            }
            RecordAction.CANCEL -> Box(
                Modifier.size(22.dp).clip(RoundedCornerShape(4.dp)).background(Pose.recordDot),
            )
            // STOP_AGAIN and CLEAR share the same grey square.
            RecordAction.STOP_AGAIN, RecordAction.CLEAR -> Box(
                Modifier.size(30.dp).clip(RoundedCornerShape(6.dp)).background(Pose.textDisabled),
            )
        }
    }
}

/** The status lines shown over the video; the flag marks a loud line. */
fun localLines(state: HomeState, releasing: List<String>): List<Pair<String, Boolean>> = buildList {
    // The releasing line always comes first and is never loud.
    if (releasing.isNotEmpty()) add(RecordModeCopy.releasingCameras(releasing) to false)

    val remote = state.remote
    // The remote face adds a line only while this device runs the recording itself.
    if (selfRun(state)) {
        // Only these faces give a line; any other face, such as Ended or Cancelled, gives none.
        // For example, Failed gives (text, true) and Waiting gives (text, false).
        val tail = when (remote) {
            is Face.Failed, is Face.RecRefused, is Face.Unconfirmed, is Face.Stopping,
            is Face.Preparing, is Face.PrepareRefused, is Face.TimeUp, is Face.Waiting,
            is Face.ClockRecovery,
            -> remote
            else -> null
        }
        tail?.let { add(copy(it) to (it is Face.Failed || it is Face.RecRefused)) }
    }

    val hint = state.hint
    // A Blocked hint is added as loud whether or not this device runs the recording.
    if (hint is Face.Blocked) add(copy(hint) to true)

    // A refusal is always loud and always comes last.
    state.refusal?.let { add(copy(it) to true) }
}

/** Whether this device's own recording failed or was refused because storage is full. */
fun ownStorageFull(state: HomeState): Boolean =
    selfRun(state) && when (val remote = state.remote) {
        is Face.Failed -> remote.reason == RiderControl.CameraReason.STORAGE_FULL
        is Face.RecRefused -> remote.why == RiderControl.CameraRefused.STORAGE_FULL
        else -> false
    }

/** The ended or cancelled face of this device's own recording, else null. */
fun localOutcome(state: HomeState): Face? {
    val remote = state.remote
    // Ended or Cancelled count only while this device runs the recording; any other face, or
    // another runner, gives null.
    return if (selfRun(state) && (remote is Face.Ended || remote is Face.Cancelled)) remote else null
}

/** A full-width pill button laid over the video. */
@Composable
private fun StagePlateButton(text: String, onClick: () -> Unit) {
    // The minimum height of 48 dp keeps a usable touch target. Clipping before clickable keeps the
    // ripple inside the pill, and padding after clickable makes the whole pill tappable.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .background(Pose.videoChip)
            .border(1.5.dp, Pose.videoChipEdge, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = Pose.onVideo,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
        )
    }
}
