/*
 * Turns one press, drag and release on the bar into a scrub: the finger's x position as a fraction
 * of the bar width picks a time inside span, shown while dragging and sought on release.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlin.ranges.LongRange

/**
 * 進捗バーのスクラブ操作を扱う。
 *
 * 掴んだら再生中かどうかを控えて [scrubStart] を呼び、放すまで指の位置から [span] 内の時刻を
 * 算出して [dragged] に反映する。放した時点の時刻で [seek] を呼ぶ。中断で抜けた場合も含め、
 * 最後に [dragged] を消して控えた再生状態で [scrubEnd] を呼ぶ。
 */
private fun rememberProgressBarHandler(
    enabled: Boolean,
    span: LongRange,
    playingNow: State<Boolean>,
    dragged: MutableState<Long?>,
    seek: State<(Long) -> Unit>,
    scrubStart: State<() -> Unit>,
    scrubEnd: State<(Boolean) -> Unit>,
): PointerInputEventHandler =
    PointerInputEventHandler {
        // A disabled handler returns at once and consumes no gesture.
        if (!enabled) return@PointerInputEventHandler
        awaitEachGesture {
            // 掴んだ位置（ピクセル）の幅に対する割合から時刻を求め、放すまで追従させる
            val down = awaitFirstDown()
            // Read before scrubStart runs, so scrubEnd receives the playing state from before
            // scrubbing.
            val wasPlaying = playingNow.value
            scrubStart.value()
            // coerceAtLeast(1) keeps a zero width from dividing by zero; x = 150 on width 300 over
            // span 0..10000 gives 5000.
            dragged.value = span.windowMs(down.position.x / size.width.coerceAtLeast(1))
            down.consume()
            try {
                while (true) {
                    val moved = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                    // Stops when the tracked pointer lifts or is missing from the event.
                    if (moved == null || !moved.pressed) break
                    dragged.value = span.windowMs(
                        moved.position.x / size.width.coerceAtLeast(1)
                    )
                    moved.consume()
                }
                // Seek runs only after a normal release; cancellation skips to finally.
                dragged.value?.let(seek.value::invoke)
            } finally {
                dragged.value = null
                scrubEnd.value(wasPlaying)
            }
        }
    }

/** The time at [fraction] (clamped to 0..1) of the way through this window. */
private fun LongRange.windowMs(fraction: Float): Long =
    first + ((last - first) * fraction.coerceIn(0f, 1f).toDouble()).toLong()
