/*
 * Loads the saved call-window prefs into a state holder, then draws the minimized call bubble as a
 * draggable pill that sits inside the system bars and the keyboard. rememberCallWindowState reads
 * the prefs in the background and returns null until they arrive, so a caller can only show
 * CallBubble after the load. On each layout pass, CallBubble's measure policy builds CallMetrics
 * from the incoming constraints and works out the free area. It asks the state for the bubble
 * rectangle, clear of the avoid keep-out, then measures and places its single child there. Drag
 * deltas go to the state as they happen, and the bubble position is committed when the drag ends
 * or is cancelled.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import kotlin.math.roundToInt

/**
 * Remembers the call window's state. Returns null until the saved prefs are read; a failed read
 * falls back to the default prefs.
 */
@Composable
fun rememberCallWindowState(): CallWindowState? {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The store is keyed on the context, so it is rebuilt only when the context changes.
    val store = remember(context) { CallWindowStore(context) }
    // Keyed on the store, so the read runs once per store and the value stays null until it
    // finishes.
    val prefs by produceState(initialValue = null as CallWindowPrefs?, store) {
        // A failed read falls back to defaults.
        value = runCatching { store.read() }.getOrDefault(CallWindowPrefs())
    }
    // The early return leaves the composition with no state while the read is pending, so callers
    // must handle null.
    val loaded = prefs ?: return null
    // The state is built once per store from the first loaded prefs and keeps the scope captured
    // at that time.
    return remember(store) { CallWindowState(loaded, scope, store) }
}

/** Free space in px inside the current system bar and IME insets. */
private fun freeArea(
    density: Density,
    w: Int,
    h: Int,
    layoutDirection: LayoutDirection,
    bars: WindowInsets,
    ime: WindowInsets,
) = CallRect(
    l = bars.getLeft(density, layoutDirection).toFloat(),
    t = bars.getTop(density).toFloat(),
    r = (w - bars.getRight(density, layoutDirection)).toFloat(),
    // The IME bottom limits the bubble's area as well as the system bars.
    b = (h - maxOf(bars.getBottom(density), ime.getBottom(density))).toFloat(),
)

/** The minimized call bubble, measured and placed from [CallWindowState]. */
@Composable
fun CallBubble(
    state: CallWindowState,
    timer: String,
    speaking: Boolean,
    recording: Boolean,
    micOn: Boolean,
    micEnabled: Boolean,
    onMic: () -> Unit,
    onRestore: () -> Unit,
) {
    // With no provided CallAvoid, a locally remembered one is used so that keepOut always has a
    // source.
    val avoid = LocalCallAvoid.current ?: remember { CallAvoid() }
    val bars = WindowInsets.systemBars
    val ime = WindowInsets.ime
    // The policy is rebuilt only when the state, the inset objects or the avoid source change. The
    // inset sizes themselves are read inside measure.
    val policy = remember(state, bars, ime, avoid) {
        MeasurePolicy { measurables, constraints ->
            val metrics = CallMetrics(density, constraints.maxWidth, constraints.maxHeight)
            val free = freeArea(
                this, constraints.maxWidth, constraints.maxHeight, layoutDirection, bars, ime,
            )
            val r = state.bubbleRect(metrics, free, avoid.keepOut)
            // The content holds exactly one child, the Row, which is measured at the rounded
            // rectangle size; for example, a width of 151.6 becomes 152 px.
            val p = measurables[0].measure(Constraints.fixed(r.w.roundToInt(), r.h.roundToInt()))
            // The layout takes the full area and places the child at its rounded top-left corner,
            // so everything outside the bubble is empty space.
            layout(constraints.maxWidth, constraints.maxHeight) { p.place(r.l.roundToInt(), r.t.roundToInt()) }
        }
    }
    Layout(modifier = Modifier.fillMaxSize(), measurePolicy = policy, content = {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .shadow(8.dp, CircleShape)
                .clip(CircleShape)
                .background(Pose.videoChip)
                .border(1.5.dp, Pose.videoChipEdge, CircleShape)
                .pointerInput(state) {
                    // This handler comes before clickable in the chain. A tap still restores the
                    // window, while a drag moves the bubble, and each change is consumed so other
                    // handlers don't act on it.
                    detectDragGestures(
                        onDragEnd = state::bubbleCommit,
                        onDragCancel = state::bubbleCommit,
                        onDrag = { change, pan ->
                            change.consume()
                            state.bubbleDragBy(pan)
                        },
                    )
                }
                .clickable(role = Role.Button, onClick = onRestore)
                .semantics { contentDescription = timer }
                .padding(start = 14.dp, end = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tabular figures keep every digit the same width, so the text doesn't shift as the
            // timer ticks.
            Text(
                timer,
                color = Pose.onVideo,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge.copy(fontFeatureSettings = "tnum"),
            )
            Box(
                Modifier
                    .padding(start = 8.dp)
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            // Speaking takes priority over recording when both are true.
                            speaking -> Pose.primary
                            recording -> Pose.recordDot
                            else -> Pose.onVideo2
                        },
                    ),
            )
            // The weighted spacer pushes the mic button to the end edge of the pill.
            Spacer(Modifier.weight(1f))
            // The label states the current mic state, because the icon inside has no description.
            val micLabel = if (micOn) t("Mute, on", "静音，已开启")
            else t("Mute, off", "静音，已关闭")
            // This nested clickable handles taps on the mic button itself, so they call onMic
            // instead of onRestore. When micEnabled is false, it ignores clicks.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Pose.videoChip)
                    .border(1.5.dp, Pose.videoChipEdge, CircleShape)
                    .clickable(enabled = micEnabled, role = Role.Button, onClick = onMic)
                    .semantics { contentDescription = micLabel },
                contentAlignment = Alignment.Center,
            ) {
                // The pill itself carries the label; the icon is decorative.
                Icon(
                    if (micOn) Icons.Rounded.Mic else Icons.Rounded.MicOff, null,
                    Modifier.size(20.dp), tint = Pose.onVideo,
                )
            }
        }
    })
}
