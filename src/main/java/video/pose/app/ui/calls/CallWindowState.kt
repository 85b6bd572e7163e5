package video.pose.app.ui.calls

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Держатель позиции Bubble окна звонка и её сохранения. */
@Stable
class CallWindowState internal constructor(
    initial: CallWindowPrefs,
    private val scope: CoroutineScope,
    private val store: CallWindowStore?,
) {
    // Сохраняемые prefs позиции Bubble.
    var prefs: CallWindowPrefs by mutableStateOf(initial)
        private set

    // Живая позиция (левый верхний угол) Bubble во время перетаскивания (UI-состояние; commit пишет prefs).
    private var liveBubble: Offset? by mutableStateOf(null)

    // Последние метрики/раскладка кадра — для commit.
    private var metrics: CallMetrics = CallMetrics(1f, 1f, 1f)
    private var free: CallRect = CallRect(0f, 0f, 1f, 1f)
    private var keep: CallKeepOut = CallKeepOut()
    private var shownBubble: CallRect = CallRect(0f, 0f, 1f, 1f)

    /** Кадр: разрешает позицию Bubble (живую пальцем или из prefs), фиксирует раскладку, отдаёт rect. */
    fun bubbleRect(metrics: CallMetrics, area: CallRect, keepOut: CallKeepOut): CallRect {
        // Saved so bubbleCommit, which takes no arguments, snaps against the same layout as the
        // last drawn frame.
        this.metrics = metrics
        free = area
        keep = keepOut
        val s = CallWindowGeometry.bubbleSize(metrics)
        // Missing prefs fall back to the right edge at fy 0.1.
        val (x, y) =
            liveBubble?.let { CallWindowGeometry.clampPos(it.x, it.y, s, area, keepOut, metrics) }
                ?: CallWindowGeometry.bubblePos(
                    right = prefs.bubbleRight ?: true,
                    fy = prefs.bubbleFy ?: 0.1f,
                    free = area,
                    keep = keepOut,
                    m = metrics,
                )
        return CallRect(x, y, x + s.w, y + s.h).also { shownBubble = it }
    }

    /** Перетаскивание: сдвигает живую позицию без ограничения (ограничение — при отрисовке кадра). */
    fun bubbleDragBy(delta: Offset) {
        // The first drag step starts from the rect drawn last frame, so the bubble does not jump;
        // later deltas accumulate unclamped.
        val p = liveBubble ?: Offset(shownBubble.l, shownBubble.t)
        liveBubble = p + delta
    }

    /**
     * Коммит перетаскивания: снап к правому/левому краю покоя и Fy, обновление prefs
     * и сохранение в store.
     */
    fun bubbleCommit() {
        // Without a drag in progress nothing is written.
        val live = liveBubble ?: return
        val (right, fy) =
            CallWindowGeometry.bubbleRest(live.x, live.y, free, keep, metrics)
        prefs = prefs.copy(bubbleRight = right, bubbleFy = fy)
        liveBubble = null
        // Saving runs asynchronously on scope; with a null store the position only lives in
        // memory.
        store?.let { s -> scope.launch { s.saveBubble(right, fy) } }
    }
}
