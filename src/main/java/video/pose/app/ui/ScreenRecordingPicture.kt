/*
 * Draws two overlays for the recording screen: a centered screen-capture status panel with timer,
 * countdown and quality button, and a strip for choosing the recording source. Both are BoxScope
 * extensions that align their children against the caller's Box inside DarkSurface, so they must
 * be called from within a Box. They hold no state of their own: everything comes from parameters
 * such as the HUD facts and outcome text, and taps go back only through the onQuality and onSource
 * callbacks.
 */
package video.pose.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import video.pose.app.ui.home.LocalHudFacts
import video.pose.app.ui.theme.DarkSurface
import video.pose.app.ui.theme.Pose

@Composable
internal fun BoxScope.ScreenRecordingPicture(
    hud: LocalHudFacts,
    outcome: String?,
    quality: Int,
    onQuality: () -> Unit,
    combined: Boolean = false,
    recordSound: Boolean = true,
) {
    DarkSurface {
        Column(
            Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("▣", color = Pose.onVideo)
            // The title checks combined first, so a combined session never shows "Recording
            // screen"; otherwise a non-null recordingMs switches "Record screen" to "Recording
            // screen". The polite live region lets screen readers announce the change without
            // interrupting.
            Text(
                if (combined) t("Screen + Camera", "屏幕+摄像头")
                else if (hud.recordingMs != null) t("Recording screen", "正在录制屏幕")
                else t("Record screen", "录制屏幕"),
                color = Pose.onVideo,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            // Outside combined mode the subtitle is always shown, with outcome replacing the
            // default hint. In combined mode && binds tighter than ||, so it shows when there is
            // an outcome, or when nothing is recording and the camera is idle.
            if (!combined)
                Text(
                    outcome ?: t("Records the whole screen", "录制整个屏幕"),
                    color = Pose.onVideo2,
                )
            // Hint or outcome; hidden while a capture runs with nothing to report.
            else if (outcome != null || hud.recordingMs == null && !hud.cameraBusy)
                Text(
                    outcome ?: t(
                        "Keep recording in other apps; locking saves and ends",
                        "切到其他应用可继续；锁屏会结束并保存",
                    ),
                    color = Pose.onVideo2,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            ScreenAudioIndicator(recordSound)
        }
        // The timer sits at the top of the Box, 64dp down, apart from the centered column.
        Box(Modifier.align(Alignment.TopCenter).padding(top = 64.dp)) {
            RecordingTimer(hud)
        }
        // Countdown digits are drawn only while countdown is non-null. Because they come after the
        // Column and share its centre alignment, they are drawn on top of it.
        hud.countdown?.let {
            CountdownDigits(
                it,
                Modifier.align(Alignment.Center),
            )
        }
        // Quality is locked while the camera is busy.
        TextButton(
            onClick = onQuality,
            enabled = !hud.cameraBusy,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .videoPlate(RoundedCornerShape(20.dp)),
        ) {
            // A quality of 720 reads "720p". The dimmed colour matches the disabled state of the
            // button.
            Text(
                "${quality}p",
                color = if (hud.cameraBusy) Pose.textDisabled else Pose.onVideo,
            )
        }
    }
}

/** Picks the recording source: camera, screen, or both. */
@Composable
internal fun BoxScope.RecordingSourceStrip(
    screen: Boolean,
    enabled: Boolean,
    side: Boolean,
    combined: Boolean = false,
    onSource: (String) -> Unit,
) {
    DarkSurface {
        // With side true the strip hugs the centre of the end edge with 120dp bottom padding;
        // otherwise it sits bottom-centre with 112dp. Horizontal scroll keeps the three
        // single-line labels reachable on narrow widths.
        Row(
            Modifier
                .align(if (side) Alignment.CenterEnd else Alignment.BottomCenter)
                .padding(bottom = if (side) 120.dp else 112.dp)
                .horizontalScroll(rememberScrollState())
                .videoPlate(RoundedCornerShape(24.dp)),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // combined overrides screen, so combined=true with screen=false still selects
            // "screen_camera".
            val key = if (combined) "screen_camera" else if (screen) "screen" else "camera"
            for ((id, label) in listOf(
                "camera" to t("Camera", "摄像头"),
                "screen" to t("Screen", "屏幕"),
                "screen_camera" to t("Screen + Camera", "屏幕+摄像头"),
            )) {
                // Each id is distinct and key equals exactly one of them, so exactly one button
                // gets the highlighted plate.
                val selected = id == key
                // onSource receives the raw id even when that source is already selected.
                TextButton(
                    onClick = { onSource(id) },
                    enabled = enabled,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .then(
                            if (selected) Modifier.videoPlate(
                                RoundedCornerShape(24.dp),
                                true,
                            ) else Modifier,
                        )
                        .semantics { this.selected = selected },
                ) {
                    Text(
                        label,
                        color = when {
                            // Disabled is checked before selected, so a selected but disabled
                            // button keeps its plate but takes the disabled text colour.
                            !enabled -> Pose.textDisabled
                            selected -> Pose.textPrimary
                            else -> Pose.onVideo2
                        },
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
