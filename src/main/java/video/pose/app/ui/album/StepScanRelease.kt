package video.pose.app.ui.album

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * 端点ボタンの長押しを待ち受ける。
 *
 * 長押しの時間が過ぎると [scanning] を立てて触覚を返し、150ms ごとに経過時間に応じた量だけ
 * [scan] を呼び続ける。放すかキャンセルされたら繰り返しを止め、[PressGestureScope.tryAwaitRelease]
 * の結果を返す。
 */
internal suspend fun CoroutineScope.stepScanRelease(
    press: PressGestureScope,
    pointerScope: PointerInputScope,
    scanning: Ref.BooleanRef,
    haptics: HapticFeedback,
    scan: State<(Long) -> Unit>,
): Boolean {
    val hold = launch {
        // A press shorter than the long-press timeout leaves scanning false.
        delay(pointerScope.viewConfiguration.longPressTimeoutMillis)
        scanning.element = true
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        var repeated = 0L
        while (true) {
            // The first step runs at once with 0. The third call gets 300.
            scan.value(scanAdvanceMs(repeated))
            delay(150L)
            repeated += 150L
        }
    }
    val up = press.tryAwaitRelease()
    // Stops repeating on release or cancel. Scanning is left set.
    hold.cancel()
    return up
}

/**
 * Scan step in ms, chosen by how long the key has been held: 4 × 150 ms below
 * 2 s, 8 × 150 ms from 2 s on.
 */
internal fun scanAdvanceMs(heldMs: Long): Long =
    150L * (if (heldMs < 2_000L) 4 else 8)
