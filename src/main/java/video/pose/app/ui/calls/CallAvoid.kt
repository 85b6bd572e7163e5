package video.pose.app.ui.calls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Holds the on-screen bounds of the call screen's top bar and composer so they can be
 * kept out of other overlays. Set and cleared by the [callAvoid] modifier; read via [keepOut].
 */
class CallAvoid {
    /**
     * Compose state, so readers of keepOut recompose when a rect moves or is cleared.
     */
    var bar: CallRect? by mutableStateOf(null)
    var composer: CallRect? by mutableStateOf(null)

    /** The bar and composer rects as a [CallKeepOut]. */
    val keepOut: CallKeepOut get() = CallKeepOut(bar, composer)

    /**
     * Null clears the slot; the modifier passes it on dispose.
     */
    fun set(kind: AvoidKind, r: CallRect?) {
        if (kind == AvoidKind.BAR) bar = r else composer = r
    }
}

/** The [CallAvoid] holder of the current call screen; null when none is provided. */
val LocalCallAvoid = compositionLocalOf<CallAvoid?> { null }

/**
 * Reports this composable's bounds into [LocalCallAvoid] as `kind`, and clears the
 * slot on dispose so a removed overlay stops excluding its old region.
 */
@Composable
fun Modifier.callAvoid(kind: AvoidKind): Modifier {
    // Without a provided holder nothing is reported and the modifier comes back unchanged.
    val sink = LocalCallAvoid.current ?: return this
    // Keyed on sink and kind, so changing either clears the old slot before the new one is
    // written.
    DisposableEffect(sink, kind) { onDispose { sink.set(kind, null) } }
    return onGloballyPositioned { c ->
        val b = c.boundsInRoot()
        // Root coordinates, so both slots share one frame.
        sink.set(kind, CallRect(b.left, b.top, b.right, b.bottom))
    }
}
