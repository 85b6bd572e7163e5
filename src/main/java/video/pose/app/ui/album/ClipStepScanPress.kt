package video.pose.app.ui.album

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref

/**
 * 单次 press 周期：在 [coroutineScope] 中由 [stepScanRelease] 得出手指是否抬起，
 * 同时由它记录本次按压是否进入了扫视（[scanned]）。
 *
 * 抬起且未扫视时视为 tap：触发 SegmentTick 触感，并调用 [stepState] 当前的回调。
 */
internal suspend fun PressGestureScope.clipStepScanPress(
    haptics: HapticFeedback,
    pointerInput: PointerInputScope,
    scanState: State<(Long) -> Unit>,
    stepState: State<() -> Unit>,
    position: Offset,
) {
    // Starts false; boxed so stepScanRelease can report whether the press became a scan.
    val scanned = Ref.BooleanRef()
    // Returns only once children launched on the passed scope finish.
    val released =
        coroutineScope {
            stepScanRelease(this@clipStepScanPress, pointerInput, scanned, haptics, scanState)
        }
    // No step if the finger never lifted or the press scanned.
    if (released && !scanned.element) {
        // tap → 单步；手动补上 SegmentTick 触感反馈。
        haptics.performHapticFeedback(
            HapticFeedbackType.SegmentTick,
        )
        // Read at release, so the newest callback runs.
        stepState.value.invoke()
    }
}
