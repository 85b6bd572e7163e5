package video.pose.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.Pose
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** The filled main action of a screen. Callers name the text `text` or `label`. */
@Composable
fun PrimaryButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String = text,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = Pose.buttonHeight),
        enabled = enabled,
        shape = RoundedCornerShape(Pose.cardRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = Pose.primary,
            contentColor = Pose.onPrimary,
            disabledContainerColor = Pose.sunken,
            disabledContentColor = Pose.textDisabled,
        ),
    ) { Text(label, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge) }
}

/** An outlined secondary action, with an optional leading icon. */
@Composable
fun GhostButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    label: String = text,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = Pose.buttonHeight),
        enabled = enabled,
        shape = RoundedCornerShape(Pose.cardRadius),
        border = BorderStroke(1.dp, if (enabled) Pose.outline else Pose.divider),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Pose.primary, disabledContentColor = Pose.textDisabled),
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(label, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge)
    }
}

/** A surface card holding a column; [border] draws an edge in that colour. */
@Composable
fun PoseCard(
    modifier: Modifier = Modifier,
    border: Color? = null,
    padding: PaddingValues = PaddingValues(16.dp),
    contentPadding: PaddingValues = padding,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Pose.cardRadius),
        color = Pose.surface,
        contentColor = Pose.textPrimary,
        border = BorderStroke(1.dp, border ?: Pose.surfaceBorder),
    ) {
        Column(Modifier.padding(contentPadding), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** Small explanatory text under a control. */
@Composable
fun Caption(text: String, modifier: Modifier = Modifier, color: Color = Pose.textSecondary) {
    Text(text, modifier = modifier, color = color, style = MaterialTheme.typography.bodyMedium)
}

/** One "key  value" line of a diagnostics card. */
@Composable
fun KeyValueRow(key: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Text(key, Modifier.weight(0.4f), color = Pose.textSecondary, style = MaterialTheme.typography.bodyMedium)
        Text(value, Modifier.weight(0.6f), color = Pose.textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Keeps every control in [content] at least a gloved finger's size (48dp) to tap. */
@Composable
fun GloveTargets(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 48.dp, content = content)
}

/** A byte count for people: "—" when unknown, else B, KB, MB or GB. */
fun formatBytes(bytes: Long?): String {
    if (bytes == null) return "—"
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", value, units[unit])
}

/** A transfer rate such as "1.2 MB/s". */
fun formatSpeed(bytesPerSecond: Long): String = formatBytes(bytesPerSecond) + "/s"

/** Elapsed time as m:ss, or h:mm:ss from an hour on; negative shows as 0:00. */
fun formatElapsed(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
}

/** The time of day of an epoch-millisecond stamp, in the app language. */
fun formatClock(ms: Long): String =
    LocalDates.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()), "jm")

/** Names joined as a list in the app language. */
fun joinNames(names: List<String>): String = names.joinToString(t(", ", "、"))
