package video.pose.app.ui.summary

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Summarize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import video.pose.app.summary.SummaryDay
import video.pose.app.ui.ProgressEta
import video.pose.app.ui.etaSuffix
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

@Composable
private fun MenuRow(text: String, enabled: Boolean, onClick: () -> Unit) {
    // The 56dp minimum height keeps the row a full touch target. One flag both dims the text and
    // ignores clicks, so the two cues cannot disagree.
    Text(
        text,
        style = MaterialTheme.typography.bodyLarge,
        color = if (enabled) Pose.textPrimary else Pose.textDisabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 16.dp),
    )
}

/**
 * Emits the icon, gap and text as siblings, so the caller's column lays them out, for example
 * Centered's.
 */
@Composable
private fun Note(text: String) {
    // The null content description leaves screen readers with the message text alone.
    Icon(
        Icons.Rounded.Summarize, null,
        modifier = Modifier.size(40.dp),
        tint = Pose.textSecondary,
    )
    Spacer(Modifier.height(12.dp))
    Text(
        text,
        style = stateText(),
        color = Pose.textSecondary,
        textAlign = TextAlign.Center,
    )
}

/** Centres content in a padded, full-size column. */
@Composable
fun Centered(content: @Composable () -> Unit) {
    // Padding comes after fillMaxSize, so the content is inset 24dp inside the whole area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

/**
 * Puts the summary on the system clipboard, labelled with its file name, and confirms with a
 * localized "Copied" toast.
 */
private fun copySummary(context: Context, markdown: String, day: LocalDate) {
    // The clip is labelled with the day's file name. If the clipboard service is unavailable, the
    // copy is skipped silently.
    context.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText(summaryFile(day), markdown))
    Toast.makeText(context, t("Copied", "已复制"), Toast.LENGTH_SHORT).show()
}

/** The file name of a day's Markdown summary. */
fun summaryFile(day: LocalDate): String =
    t("Summary {day}.md", "总结 {day}.md", "day" to day)

/** The in-progress status line, "Summarizing · 42%" (+ ETA). */
fun summaryProgressLine(percent: Int, eta: ProgressEta.Reading = ProgressEta.Reading.None): String =
    t("Summarizing", "正在总结") + " · " + percent.coerceIn(0, 99) + "%" + etaSuffix(eta)

/** The key the ETA reading for a day's summary is kept under; null when there is no day. */
fun summaryEtaKey(day: SummaryDay?): String? = day?.let { "summary:${it.startMs}" }

/** A spinner with the number of transcripts still awaited. */
@Composable
private fun WaitingState(waiting: Int) {
    // The spinner is indeterminate; only the count below shows how much remains.
    CircularProgressIndicator(color = Pose.primary)
    Spacer(Modifier.height(16.dp))
    // Fills {n} with the count, so 3 reads "Waiting for transcripts · 3".
    Text(
        t("Waiting for transcripts · {n}", "等待转写 · {n}", "n" to waiting),
        style = stateText(),
        color = Pose.textSecondary,
    )
}
