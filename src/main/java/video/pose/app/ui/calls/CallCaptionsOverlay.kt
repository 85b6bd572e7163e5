/*
 * Renders live call captions in Compose and builds the caption state they read.
 * rememberInCallCaptions collects flows from `parts.captions` and the session snapshot into an
 * InCallCaptions value. VoiceCaptionArea and CaptionsInPicture decide where the caption plate sits
 * and whether it shows only the newest line. CallCaptionsOverlay then draws each visible line
 * through OverlayLine. CaptionsInPicture converts the strip host's pixel rectangles into dp
 * padding so the captions stay clear of the occupied region and the bottom controls. captionsLive
 * is a standalone status check that counts transient statuses as live for one minute after
 * matching activity.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.calls.CallSession
import video.pose.app.calls.CallsParts
import video.pose.app.calls.CaptionLine
import video.pose.app.calls.CaptionMode
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t
import kotlin.math.max

/** Minimum height reserved for the voice-call caption area. */
val CAPTION_AREA = 48.dp + 8.dp

/**
 * "live" always counts as live; "starting" and "unavailable" only while the
 * matching activity is less than a minute old.
 */
fun captionsLive(
    status: String,
    activityAt: Long,
    activityStatus: String,
    now: Long,
): Boolean =
    when (status) {
        "live" -> true
        "starting", "unavailable" ->
            activityStatus == status &&
                activityAt > 0L &&
                now - activityAt <= 60_000L
        else -> false
    }

/**
 * Draws the tappable caption plate with one OverlayLine per visible line; `latestOnly` trims the
 * list only in bilingual mode, and in every mode it also forces one-line text for lines that carry
 * a summary.
 */
@Composable
fun CallCaptionsOverlay(
    captions: InCallCaptions,
    modifier: Modifier = Modifier,
    latestOnly: Boolean = false,
) {
    // Returning here skips the plate entirely, so an empty line list never leaves an empty rounded
    // box on screen.
    if (!captions.showArea || captions.lines.isEmpty()) return
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Pose.captionPlate, RoundedCornerShape(8.dp))
            .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(8.dp))
            // Tapping the captions cycles the caption mode.
            .clickable(onClick = captions.onCycleMode)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        // In bilingual mode a latest-only surface shows just the newest line.
        val visibleLines = if (latestOnly && captions.mode == CaptionMode.BILINGUAL)
            // The list is non-empty past the early return, so this always yields exactly one line.
            captions.lines.takeLast(1)
        else captions.lines
        visibleLines.forEachIndexed { index, line ->
            // Only the first line of non-accurate captions is tagged, and only
            // when an original line is among the visible ones.
            val provenance = !captions.accurate && index == 0 &&
                visibleLines.any { it.original }
            OverlayLine(line, captions.accurate, latestOnly, provenance)
        }
    }
}

/**
 * Hands `line.corrected || !accurate` and the line to FadeToCorrected, whose content receives a
 * line `l` and a `fixed` flag; `fixed` picks the main text colour.
 */
@Composable
private fun OverlayLine(
    line: CaptionLine,
    accurate: Boolean,
    compact: Boolean,
    provenance: Boolean,
) {
    FadeToCorrected(line.corrected || !accurate, line, line) { l, fixed ->
        Column {
        val summary = l.secondary
        // Non-accurate captions are treated as heuristic, which changes only the separator after
        // the speaker name.
        val heuristic = !accurate
        val text = buildAnnotatedString {
            if (provenance) withStyle(SpanStyle(color = Pose.primary)) { append(t("Original", "原文") + " · ") }
            withStyle(SpanStyle(color = Pose.onVideo2, fontWeight = FontWeight.SemiBold)) {
                if (l.name.isNotBlank()) {
                    // Example: name "Ana" and text "hi" give "Ana: hi" when not accurate and "Ana
                    // hi" when accurate; a blank name adds nothing.
                    val separator = if (heuristic) ": " else " "
                    append(l.name + separator)
                }
            }
            append(l.text)
        }
        // Main text: a compact surface with a summary keeps this to one line so the summary still
        // fits; otherwise up to two lines, ellipsized.
        Text(
            text = text,
            color = if (fixed) Pose.onCaption else Pose.onVideo2,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            maxLines = if (compact && summary != null) 1 else 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The secondary text, when present, is shown below in a smaller size, also limited to one
        // line on compact surfaces.
        if (summary != null) {
            Text(
                text = summary,
                color = Pose.onVideo2,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                maxLines = if (compact) 1 else 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        }
    }
}

/** Bottom-aligned caption area for voice calls, showing only the latest line. */
@Composable
fun VoiceCaptionArea(captions: InCallCaptions?) {
    // When the area is shown but there are no lines, the Box still reserves CAPTION_AREA height
    // while the overlay itself draws nothing.
    if (captions == null || !captions.showArea) return
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = CAPTION_AREA)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.BottomCenter,
    ) { CallCaptionsOverlay(captions, latestOnly = true) }
}

/**
 * Places the captions at the bottom of the picture, clear of the strip host's
 * occupied area and at least [lift] above the bottom edge.
 */
@Composable
fun BoxScope.CaptionsInPicture(captions: InCallCaptions?, lift: Dp = 0.dp) {
    if (captions == null || !captions.showArea) return
    val strips = LocalPresentStripHost.current
    val occupied = strips?.occupied
    val density = LocalDensity.current
    val safeArea = strips?.area
    // With a strip host whose safe area is under 64dp tall, captions are not drawn at all; without
    // a host, every inset below falls back to zero.
    if (safeArea != null && safeArea.bottom - safeArea.top < with(density) { 64.dp.toPx() }) return
    val preview = safeArea?.top ?: 0f
    // Host rectangles are in pixels; insets are computed in pixels and converted to dp.
    val stageTop = with(density) { preview.coerceAtLeast(0f).toDp() }
    // The occupied rectangle counts as a left-side preview when its centre lies left of mid-stage;
    // e.g. stage width 1000px and occupied 20..300 give centre 160, so left.
    val leftPreview = occupied != null && occupied.center.x < (strips?.stageWidth ?: 0f) / 2
    // Start inset is the larger of the safe-area left edge and, for a left preview, the occupied
    // right edge; in the example above, max(left, 300px).
    val occupiedHorizontal = with(density) {
        max(
            safeArea?.left ?: 0f,
            if (leftPreview) occupied?.right ?: 0f else 0f,
        ).toDp()
    }
    // Example: stage width 1000px, safe right 980px and a right-side preview starting at 700px
    // give max(20, 300) = 300px of end inset.
    val occupiedRight = with(density) {
        max(
            (strips?.stageWidth ?: 0f) - (safeArea?.right ?: strips?.stageWidth ?: 0f),
            if (!leftPreview && occupied != null) (strips?.stageWidth ?: 0f) - occupied.left else 0f,
        ).toDp()
    }
    // Example: stage height 800px with safe bottom 720px leaves 80px, which is 40dp at density 2;
    // with lift 16dp the result is 40dp, so the bottom padding becomes 48dp.
    val controlSpace = maxOf(
        lift,
        with(density) {
            ((strips?.stageHeight ?: 0f) - (safeArea?.bottom ?: strips?.stageHeight ?: 0f)).toDp()
        },
    )
    // Safe areas under 128dp tall are compact, so only the newest line shows in bilingual mode.
    val compactSurface =
        safeArea != null && safeArea.bottom - safeArea.top < with(density) { 128.dp.toPx() }
    CallCaptionsOverlay(
        captions,
        Modifier
            .align(Alignment.BottomCenter)
            .padding(
                start = 8.dp + occupiedHorizontal,
                top = stageTop,
                end = 8.dp + occupiedRight,
                bottom = 8.dp + controlSpace,
            )
            .clipToBounds()
            .testTag("call-captions-in-picture"),
        latestOnly = compactSurface,
    )
}

/**
 * Collects the caption state a call needs. `null` when there is no snapshot
 * or captions were not offered.
 */
@Composable
fun rememberInCallCaptions(parts: CallsParts, session: CallSession): InCallCaptions? {
    // The `on` and `lines` flows are collected before the null return, so they are collected even
    // while no snapshot exists.
    val ui = parts.captions
    val uiOn by ui.on.collectAsState()
    val uiLines by ui.lines.collectAsState()
    val snapshot = session.snapshot
    if (snapshot == null || !snapshot.captionsOffered) return null

    val mode by ui.mode.collectAsState()
    val accurate by ui.accurate.collectAsState()
    val transcript by ui.transcript.collectAsState()
    val captionsActivityAt by ui.activityAt.collectAsState()
    val captionsActivityStatus by ui.activityStatus.collectAsState()
    // Status comes from the session snapshot, not from the caption UI flows.
    val captionsStatus = snapshot.captions.status
    return InCallCaptions(
        on = uiOn,
        status = captionsStatus,
        lines = uiLines,
        onToggle = ui::setOn,
        onCycleMode = ui::cycleMode,
        mode = mode,
        onMode = ui::setMode,
        accurate = accurate,
        entries = transcript,
        mine = ui.language(),
        activityAt = captionsActivityAt,
        activityStatus = captionsActivityStatus,
    )
}
