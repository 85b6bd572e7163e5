package video.pose.app.ui.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t

/**
 * Lays out review transport controls in one row when wide enough, otherwise stacks the step/play
 * row above the other actions.
 */
@Composable
private fun BoxWithConstraintsScope.reviewTransportLayout(
    voiceover: Boolean,
    editing: Boolean,
    compact: Boolean,
    playing: Boolean,
    enabled: Boolean,
    speed: Float,
    onPlay: () -> Unit,
    onStepBack: () -> Unit,
    onStepForward: () -> Unit,
    onScan: ((Long) -> Unit)?,
    speedsOpen: MutableState<Boolean>,
    speaker: @Composable (Boolean) -> Unit,
    speedButton: @Composable () -> Unit,
    toolSlot: @Composable () -> Unit,
    voiceoverButton: @Composable () -> Unit,
) {
    val btn = transportButtonSize
        // Button slots beside play in the single row: 6 with voiceover, 5 when editing, else 4.
        val leftButtons = if (voiceover) 6 else if (editing) 5 else 4
        val idealWidth = leftButtons * btn + transportPlaySize
        val availableWidth = maxWidth
        // The one-row layout needs room for every slot plus play. At least 8.dp of slack adds a
        // 4.dp spacer.
        if (!compact && availableWidth >= idealWidth) { SharedTransportActions(
                playing = playing,
                enabled = enabled,
                speed = speed,
                false,
                onPlay = onPlay,
                onStepBack = onStepBack,
                onStepForward = onStepForward,
                onSpeedClick = { setSpeedsOpen(speedsOpen, true) },
                null,
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                leftActions = { reviewTransportLeadingActions(speaker, availableWidth, idealWidth, speedButton, this) },
                rightActions = {
                    toolSlot()
                    voiceoverButton()
                },
                playSpacerWidth = if (availableWidth >= idealWidth + 8.dp) 4.dp else 0.dp,
                onScan = onScan,
            ) } else {
            // Not enough room for a single row: stack the step/play row above the remaining actions
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { Row(
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) { GlyphButton("−0.1", t("−0.1 s", "−0.1 秒"), enabled, onScan?.let { scan -> { offset: Long -> scan(-offset) } }, onStepBack)
                    TransportPlayButton(playing, enabled, onPlay)
                    // Forward scan passes offsets through unchanged. The back button negates them,
                    // so both share one onScan.
                    GlyphButton("+0.1", t("+0.1 s", "+0.1 秒"), enabled, onScan, onStepForward)
                }
                // With voiceover, speaker, speed, tool and voiceover take four slots. Otherwise
                // three.
                val rightButtons = if (voiceover) 4 else 3
                // If those slots don't fit in one row, they split into two rows of two.
                if (availableWidth >= rightButtons * btn) { Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { speaker(false); speedButton(); toolSlot(); voiceoverButton(); } } else { Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { speaker(false); speedButton(); }; Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { toolSlot(); voiceoverButton(); } } } }
}
