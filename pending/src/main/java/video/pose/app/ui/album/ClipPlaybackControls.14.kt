package video.pose.app.ui.album

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.ui.theme.Pose

@Composable
fun ViewingProgressBar(bar: ViewingBar, modifier: Modifier = Modifier) {
    // Local-only drag position: null = not dragging, so the head follows positionMs.
    val drag = remember { mutableStateOf<Long?>(null) }

    val span = bar.window
    // A window of zero length (first == last) still clamps headMs to that single point, but it
    // disables the bar and greys the head.
    val enabled = span.last > span.first

    // rememberUpdatedState so long-lived coroutines always call the
    // CURRENT callbacks rather than the ones captured on first composition.
    val onSeek = rememberUpdatedState(bar.onSeek)
    val onScrubStart = rememberUpdatedState(bar.onScrubStart)
    val onScrubEnd = rememberUpdatedState(bar.onScrubEnd)
    // Current playing flag, read lazily by the bar's content.
    val playingNow = rememberUpdatedState(bar.playing)

    // Throttled live seek: while the head is being dragged, seek the player
    // no more often than every 150 ms.
    LaunchedEffect(dragMs(drag) != null) {
        // The loop re-reads drag on every pass, so only the latest position is seeked and values
        // set during the 150 ms sleep are skipped. The first seek fires as soon as dragging
        // starts. Clearing drag flips the effect key, which cancels this coroutine even mid-delay.
        while (dragMs(drag) != null) {
            dragMs(drag)?.let { currentSeek(onSeek)(it) }
            delay(150)
        }
    }

    // Head position: during drag show the in-flight local value; otherwise follow
    // positionMs. Clamp to the window.
    val headMs = (dragMs(drag) ?: bar.positionMs).coerceIn(span)

    // Drop ticks that fall outside the window.
    val windowTicks = bar.ticks.filter { it.ms in span }

    val labelStyle = MaterialTheme.typography.labelMedium
    val headColor = if (enabled) Pose.onVideo else Pose.textDisabled
    val trackColor = Pose.textDisabled
    val tickOwn = Pose.gold
    val tickOther = Pose.onVideo2
    val headShadow = Pose.black.copy(alpha = 0.35f)
    val headFill = Pose.onVideo

    BoxWithConstraints(modifier.height(40.dp)) {
        ViewingProgressBarContent(
            headMs,
            bar,
            span,
            labelStyle,
            enabled,
            playingNow,
            onScrubStart,
            onSeek,
            onScrubEnd,
            trackColor,
            headFill,
            windowTicks,
            tickOwn,
            tickOther,
            headColor,
            drag,
            headShadow,
        )
    }
}

/**
 * Reading drag.value during composition subscribes the caller, so every drag update recomposes the
 * head position.
 */
private fun dragMs(drag: MutableState<Long?>): Long? {
    return drag.value
}

private fun setDragMs(drag: MutableState<Long?>, value: Long?) {
    drag.value = value
}

/**
 * .value is read at call time, so the loop always invokes the newest onSeek, even after
 * recomposition.
 */
private fun currentSeek(onSeek: State<(Long) -> Unit>): (Long) -> Unit {
    return onSeek.value
}

private fun currentScrubStart(onScrubStart: State<() -> Unit>): () -> Unit {
    return onScrubStart.value
}

private fun currentScrubEnd(onScrubEnd: State<(Boolean) -> Unit>): (Boolean) -> Unit {
    return onScrubEnd.value
}

private fun isPlayingNow(playingNow: State<Boolean>): Boolean {
    return playingNow.value
}
