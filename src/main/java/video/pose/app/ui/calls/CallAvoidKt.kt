@file:JvmName("CallAvoidKt")

package video.pose.app.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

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
