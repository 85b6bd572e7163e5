package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import video.pose.app.album.ClipFrame
import video.pose.app.album.WATCH_SPEEDS
import video.pose.app.media.playback.PlayerSound
import video.pose.app.ui.t
import video.pose.app.ui.album.compare.CompareGroupController
import video.pose.app.ui.album.compare.ComparePhase
import video.pose.app.ui.album.compare.CompareView
import video.pose.app.ui.theme.Pose

/** Speaker action of the shared transport; muted while a call or talk is running. */
@Composable
private fun RowScope.PlayerSpeakerAction(
    playerSound: PlayerSound,
    inCall: State<Boolean>,
    talkBusy: State<Boolean>,
) {
    // Either an active call or busy talk mutes the speaker.
    PlayerSpeaker(
        playerSound,
        held = inCall.value || talkBusy.value,
        inline = wideWindow(),
    )
}

/**
 * Linked toggle of the shared transport, enabled once the compare view is ready.
 * Tapping it pauses the group and starts aligning.
 */
@Composable
internal fun RowScope.PlayerToggle(
    onLocalInteraction: (() -> Unit)?,
    controller: CompareGroupController,
    aligning: MutableState<Boolean>,
    view: State<CompareView>
) {
    // The toggle stays disabled in every phase other than READY.
    val ready = view.value.phase == ComparePhase.READY
    val wide = wideWindow()
    LinkedToggle(
        true,
        ready,
        {
            // The local interaction is reported before the group is paused and alignment starts.
            onLocalInteraction?.invoke()
            // The group is paused first so nothing keeps playing while aligning is on.
            controller.setPlaying(false)
            aligning.value = true
        },
        wide,
    )
}

/** Small label chip drawn over a compare pane. */
@Composable
fun PaneChip(text: String, modifier: Modifier = Modifier) {
    // One line with an ellipsis keeps a long label from growing the chip over the video.
    Text(
        text,
        modifier = modifier
            .background(Pose.videoChip, RoundedCornerShape(4.dp))
            .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
        color = Pose.onVideo,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Signed offset vs the anchor (index 0), seconds to 2dp. Null for the anchor itself,
 * an index out of range, or when every offset is zero.
 */
fun compareOffsetText(
    offsetsUs: List<Long>,
    index: Int,
): String? {
    // Index 0 is the anchor, and an all-zero list means nothing has been aligned yet, so no pane
    // shows an offset.
    if (index > 0 && index < offsetsUs.size && !offsetsUs.all { it == 0L }) {
        // Example: offsets [1_000_000, 2_500_000] at index 1 give 1.5 seconds, shown as "+1.50 s".
        // A pane ahead of the anchor shows a negative sign.
        val seconds = (offsetsUs[index] - offsetsUs[0]) / 1e6
        // Locale.US keeps the decimal point as '.' whatever the device locale is.
        return String.format(Locale.US, "%+.2f s", seconds)
    }
    return null
}

/** Frame transform for a pane box; null until frame, aspect and box size are all usable. */
fun comparePaneTransform(
    frame: ClipFrame?,
    boxWidth: Float,
    boxHeight: Float,
    aspect: Float?,
): FrameTransform? {
    // Zero or negative box sizes, such as before layout, and a missing or non-positive aspect all
    // return null rather than a degenerate transform.
    if (frame == null || aspect == null || aspect <= 0f || boxWidth <= 0f || boxHeight <= 0f) {
        return null
    }
    return FrameTransform(
        boxWidth,
        boxHeight,
        contentRect(boxWidth, boxHeight, aspect),
        frame.rotation,
        shownCrop(frame, aspect, boxWidth, boxHeight),
    )
}

/** Whether the pane is still waiting for its video (missing, preparing or retryable). */
fun comparePaneWaits(answer: CompareResolveResult?): Boolean =
    answer is CompareResolveResult.Missing ||
        answer is CompareResolveResult.Preparing ||
        (answer is CompareResolveResult.Unavailable && answer.retryable)

/** Bounded retry ladder: doubling from 2 s, capped at 30 s. */
fun compareRetryDelayMs(attempt: Int): Long =
    minOf(30_000L, 2_000L shl attempt.coerceIn(0, 4))

/** Pane label for a run: its title, else the camera name; none for call or auto sources. */
fun compareRunPaneLabel(source: CompareSource.Run, runTitle: String?, cameraName: String?): String? {
    // The rider check runs first. A "call" rider hides the label whatever the camera is.
    if (source.ref.riderId == "call") return null
    if (source.cameraId == "call" || source.cameraId == "auto") return null
    // A blank title falls back to the camera name. If both are null or blank, the pane gets no
    // label.
    return runTitle?.takeIf { !it.isBlank() }
        ?: cameraName?.takeIf { !it.isBlank() }
}

/** The pane line: a loading text while auto-fetch waits, else the answer's state text. */
fun comparePaneLine(autoFetch: Boolean, source: CompareSource, answer: CompareResolveResult): String =
    if (autoFetch && comparePaneWaits(answer) && source !is CompareSource.Archived) {
        t("Loading video\u2026", "\u89c6\u9891\u52a0\u8f7d\u4e2d\u2026")
    } else {
        paneStateText(source, answer)
    }

private fun paneStateText(source: CompareSource, answer: CompareResolveResult): String =
    when (answer) {
        is CompareResolveResult.Unusable -> when (answer.reason) {
            CompareUnusableReason.DEMO_UNAVAILABLE -> t(
                "This demo is unavailable.",
                "\u8fd9\u6bb5\u793a\u8303\u5df2\u4e0d\u53ef\u7528\u3002"
            )
            CompareUnusableReason.ARCHIVE_UNREADABLE -> t(
                "This archived entry cannot be read.",
                "\u8fd9\u6761\u5907\u4efd\u8bb0\u5f55\u65e0\u6cd5\u8bfb\u53d6\u3002"
            )
            CompareUnusableReason.NO_TIMING -> t(
                "This entry has no usable timing to align.",
                "\u6b64\u6761\u76ee\u7f3a\u5c11\u53ef\u7528\u4e8e\u5bf9\u9f50\u7684\u65f6\u95f4\u4fe1\u606f\u3002"
            )
            CompareUnusableReason.TOO_OLD -> t(
                "Recording too old to show",
                "\u5f55\u50cf\u592a\u65e9\uff0c\u65e0\u6cd5\u663e\u793a"
            )
        }
        is CompareResolveResult.Missing ->
            if (source is CompareSource.Archived) {
                t("Not included in the imported backup.", "\u672a\u5305\u542b\u5728\u672c\u673a\u5907\u4efd\u4e2d\u3002")
            } else {
                t("Download needed", "\u9700\u8981\u4e0b\u8f7d")
            }
        is CompareResolveResult.Preparing -> t("Preparing", "\u51c6\u5907\u4e2d")
        is CompareResolveResult.Unavailable ->
            if (answer.offline) {
                t("Retry when online", "\u8054\u7f51\u540e\u91cd\u8bd5")
            } else {
                t("Video unavailable", "\u89c6\u9891\u6682\u4e0d\u53ef\u7528")
            }
        is CompareResolveResult.Ready -> ""
    }

/**
 * Codes are matched as exact strings. Null or any other code falls back to the generic message.
 */
internal fun groupErrorText(code: String?): String =
    when (code) {
        "capture priority" -> t(
            "Camera is in use on this phone.",
            "\u672c\u673a\u76f8\u673a\u6b63\u5728\u4f7f\u7528\u4e2d\u3002"
        )
        "no common range" -> t(
            "The clips do not overlap.",
            "\u7247\u6bb5\u6ca1\u6709\u91cd\u53e0\u65f6\u6bb5\u3002"
        )
        else -> t(
            "This comparison cannot play here.",
            "\u6b64\u5bf9\u6bd4\u6682\u65f6\u65e0\u6cd5\u64ad\u653e\u3002"
        )
    }

/** Next speed in the watch speed cycle; an unknown speed starts at the first. */
private fun nextCompareSpeed(speed: Float): Float =
    WATCH_SPEEDS[(WATCH_SPEEDS.indexOf(speed) + 1).mod(WATCH_SPEEDS.size)]
