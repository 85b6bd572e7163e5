/*
 * Decides what a recording key press does. While the bound UI is visible, the press goes to that
 * UI; otherwise it goes to the background callback, with open() as the fallback. Only one UI is
 * held at a time. bind replaces it, and visible and unbind act only for the same token; each of
 * the three calls invalidate. In double-press mode, a pending stop or an END intent acts on a
 * single press. A BEGIN needs two presses, and any invalidate or generation change between them
 * cancels the pair.
 */
package video.pose.app.ui

import android.os.SystemClock

/** Routes recording key presses to the bound visible UI or to the background handler, with optional double-press arming. */
class RecordingKeyBinding(
    private val enabled: () -> Boolean,
    private val open: () -> Boolean = { false },
    private val shutter: () -> Boolean = { false },
    private val doublePress: () -> Boolean = { false },
    private val intent: () -> RecordingKeyAction? = { null },
    private val generation: () -> Long = { 0 },
    private val now: () -> Long = SystemClock::elapsedRealtime,
    private val background: (RecordingKeyAction?) -> Boolean,
) {
    private val key = RecordingVolumeKey()
    private var uiToken: Any? = null
    private var uiAction: ((RecordingKeyAction?) -> Boolean)? = null
    private var uiAdmits: (() -> RecordingKeyAction?)? = null
    private var uiStop: (() -> Boolean?)? = null
    private var uiVisible = false
    // Counts invalidations; an armed press records this value, so a bind, visibility change,
    // unbind or reset between two presses prevents a match.
    private var changes = 0L
    private var armedAt: Long? = null
    private var armedChanges = 0L
    private var armedGeneration = 0L

    fun bind(token: Any, admits: () -> RecordingKeyAction? = { null }, stop: () -> Boolean? = { null }, action: (RecordingKeyAction?) -> Boolean) {
        uiToken = token
        uiAction = action
        uiAdmits = admits
        uiStop = stop
        uiVisible = false
        invalidate()
    }

    fun visible(token: Any, visible: Boolean) {
        if (uiToken === token) { uiVisible = visible; invalidate() }
    }

    fun unbind(token: Any) {
        if (uiToken !== token) return
        uiToken = null; uiAction = null; uiAdmits = null; uiStop = null; uiVisible = false; invalidate()
    }

    fun accepts(keyCode: Int, external: Boolean): Boolean = isRecordingKey(keyCode, external && shutter())
    fun shutterWanted(): Boolean = shutter()

    fun down(repeat: Int): Boolean = key.down(repeat) {
        enabled() && when {
            doublePress() -> twice()
            uiVisible -> uiAction?.invoke(null) == true
            background(null) -> true
            open() -> true
            else -> false
        }
    }

    fun press(): Boolean {
        // Calling invalidate first keeps this press from completing or arming a double press; in
        // double-press mode it only sends END to the background, and it does nothing while the UI
        // is visible.
        invalidate(); val down = key.down(0) {
            enabled() && !uiVisible && background(if (doublePress()) RecordingKeyAction.END else null)
        }
        key.up()
        return down
    }

    fun up(): Boolean = key.up()
    fun wanted(): Boolean = enabled()
    fun reset() { key.reset(); invalidate() }
    fun invalidate() { changes++; armedAt = null }

    // A background END that returns false becomes null, so twice goes on to check the admitted
    // action.
    private fun stop(visible: Boolean): Boolean? = if (visible) uiStop?.invoke() else background(RecordingKeyAction.END).takeIf { it }

    private fun twice(): Boolean {
        val visible = uiVisible
        if (stop(visible) != null) { armedAt = null; return true }
        val admitted = if (visible) uiAdmits?.invoke() else intent()
        return when (admitted) {
            null -> { armedAt = null; false }
            RecordingKeyAction.END -> { armedAt = null; stop(visible); true }
            RecordingKeyAction.BEGIN -> {
                val moment = now()
                val graph = generation()
                // If armed at 1000, a press at 1350 gives 350, within 0..400, and matches; a press
                // at 1450 does not and re-arms at 1450, and a negative gap never matches.
                val match = armedAt?.let { moment - it in 0..DOUBLE_PRESS_MS && armedChanges == changes && armedGeneration == graph } == true
                armedAt = null
                // An unmatched first press still returns true, so the key counts as handled while
                // armed.
                if (!match) { armedAt = moment; armedChanges = changes; armedGeneration = graph; true }
                else when {
                    visible -> uiAction?.invoke(RecordingKeyAction.BEGIN) == true
                    background(RecordingKeyAction.BEGIN) -> true
                    intent() == RecordingKeyAction.BEGIN && open() -> true
                    else -> false
                }
            }
        }
    }

    companion object { const val DOUBLE_PRESS_MS = 400L }
}
