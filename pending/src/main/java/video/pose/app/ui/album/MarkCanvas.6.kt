package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.theme.Pose

/**
 * The recording HUD: a steady dot plus the elapsed time, read out as a single content description.
 */
@Composable
private fun RecordingIndicator(elapsedSec: Long) {
    val recordingText = voiceoverRecordingText(elapsedSec * 1_000L)
    // Clearing child semantics means screen readers hear only recordingText, not the dot and the
    // Text separately.
    Column(
        modifier = Modifier.size(reviewIconSize).clearAndSetSemantics { contentDescription = recordingText },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(Pose.recordDot))
        // Tabular figures keep every digit the same width, so the time doesn't shift as it ticks.
        Text(
            formatMediaTime(elapsedSec * 1_000L),
            style = MaterialTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum"),
            color = Pose.textPrimary,
            maxLines = 1,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/** The note field's character counter, formatted in the active locale. */
fun markTextCounter(length: Int): String {
    val format = NumberFormat.getIntegerInstance(AppLanguage.locale)
    // The 2000 limit goes through the same locale format, so an English locale shows
    // "1,234/2,000".
    return "${format.format(length)}/${format.format(2000)}"
}

private fun markVoiceElapsed(elapsedMs: Long): String {
    // Truncates to whole seconds and clamps negatives to zero. Minutes never roll into hours, so
    // 3_725_000 ms gives "62:05".
    val total = (elapsedMs / 1_000).coerceAtLeast(0L)
    return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
}

/** Length shown beside a voice note: rounded to the nearest second, with a one-second floor. */
fun markVoiceLength(measuredMs: Long): String =
    markVoiceElapsed(maxOf(1_000L, measuredMs + 500L))
