package video.pose.app.ui.calls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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
