/*
 * Builds the thin strips at the bottom of the home pages that point back to a recording run.
 * runStripText turns a Face state into one short line, or null when no line is needed. RunStrip
 * shows any such line as a single tappable row. LocalCameraStrip adds a stop button for this
 * camera's own run and takes its text from localCameraSentence. Both composables draw a divider, a
 * record-coloured dot and one line of ellipsized text. Taps go back to the caller through
 * callbacks, so neither composable navigates or stops anything itself.
 */
package video.pose.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.ui.formatElapsed
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The "you're recording" pointer on the non-Record pages: one tiny line about the run
 * state, or `null` when the state needs no pointer.
 */
fun runStripText(remote: Face): String? =
    when (remote) {
        is Face.Recording -> {
            // observedMs can be null. In that case the elapsed part and its trailing space are
            // left out, and the line becomes just the prefix plus the "go to end" tail.
            val ms = remote.observedMs
            buildString {
                append(t("Recording ", "正在录制 "))
                // append returns the StringBuilder, so the separating space can be chained onto
                // the formatted time.
                if (ms != null) append(formatElapsed(ms)).append(' ')
                append(t("· go to end ›", "· 去结束 ›"))
            }
        }

        is Face.Countdown,
        is Face.Waiting,
        is Face.Preparing,
        -> t("Starting · go to Record ›", "即将开始 · 去录制页 ›")

        is Face.Stopping,
        is Face.Unconfirmed,
        is Face.TimeUp,
        is Face.ClockRecovery,
        -> t("Ending · go to Record ›", "正在结束 · 去录制页 ›")

        else -> null
    }

/**
 * Stop control for THIS camera's own run: a tappable line about the run plus a stop
 * button. Shows nothing when the local state has no sentence.
 */
@Composable
fun LocalCameraStrip(
    local: Face.ThisCamera?,
    onStop: () -> Unit,
    onStatus: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When localCameraSentence returns null, the early return exits the composable before anything
    // is drawn, including the divider. The strip then takes up no space, and callers can pass any
    // local state without checking it first.
    val sentence = localCameraSentence(local) ?: return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Pose.surface),
    ) {
        HorizontalDivider(thickness = 1.dp, color = Pose.divider)

        // The 64dp row is taller than the 56dp stop button inside it, which leaves a margin above
        // and below the pill.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = Pose.gutter),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The pointer half: tapping the sentence calls onStatus.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(role = Role.Button, onClick = onStatus)
                    .semantics {
                        // The spoken label adds where the tap leads to the visible sentence, while
                        // the visible text stays short enough for one line.
                        contentDescription =
                            sentence + t(" · go to Record", " · 前往录制")
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(Pose.recordDot),
                )
                Spacer(Modifier.width(10.dp))
                // The parent row has weight(1f), so it gets only the width left after the spacer
                // and stop button are measured. A long sentence is therefore cut with an ellipsis
                // instead of pushing the button off screen.
                Text(
                    text = sentence,
                    style = MaterialTheme.typography.titleSmall,
                    color = Pose.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Spacer(Modifier.width(12.dp))

            // clip comes before clickable, so the touch ripple follows the pill shape. The padding
            // comes after clickable, so the padded area also responds to taps. widthIn keeps the
            // button at least 120dp wide even when the label is short.
            Box(
                modifier = Modifier
                    .height(56.dp)
                    .widthIn(min = 120.dp)
                    .clip(CircleShape)
                    .background(Pose.recordDot)
                    .clickable(role = Role.Button, onClick = onStop)
                    .padding(horizontal = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = t("Stop this camera", "停止此相机"),
                    style = MaterialTheme.typography.titleMedium,
                    color = Pose.onRecord,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The generic pointer strip: the line is itself the way to the Record page.
 */
@Composable
fun RunStrip(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This has the same divider and surface background as LocalCameraStrip, but with a shorter
    // 56dp row and no separate stop control.
    Column(modifier = modifier.fillMaxWidth().background(Pose.surface)) {
        HorizontalDivider(thickness = 1.dp, color = Pose.divider)
        // clickable is applied before padding, so the whole row, gutters included, is the tap
        // target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = Pose.gutter),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(Pose.recordDot),
            )
            Spacer(Modifier.width(10.dp))
            // text must be a non-null String, so a null from runStripText has to be handled before
            // this strip is shown.
            Text(
                text = text,
                style = MaterialTheme.typography.titleSmall,
                color = Pose.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
