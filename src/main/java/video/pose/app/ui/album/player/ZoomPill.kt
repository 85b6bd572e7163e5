package video.pose.app.ui.album.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/** Zoom actions within this many milliseconds after a "Fill" press are ignored. */
internal const val FILL_ABSORB_MS = 600L

/**
 * Two-handle zoom pill: [-] · level · [+]; each half is disabled at the zoom bounds. Without a
 * level label a thin divider sits between the halves.
 */
@Composable
internal fun ZoomPill(
    level: Double,
    enabled: Boolean,
    onZoom: (direction: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val zoomed = zoomLabel(level)
    Row(
        modifier = modifier
            .height(GloveTarget)
            .clip(RoundedCornerShape(24.dp))
            .background(Pose.videoChip)
            .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(24.dp)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each half has its own click target.
        PillHalf(
            icon = Icons.Rounded.Remove,
            description = t("Zoom out", "缩小"),
            enabled = enabled && level > 1.001,
            level = zoomed,
            onClick = { onZoom(-1) },
        )
        if (zoomed != null) {
            Text(
                text = zoomed,
                color = Pose.onVideo,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .padding(horizontal = 2.dp)
                    .semantics {
                        contentDescription = t("Zoom {z}", "缩放 {z}", "z" to zoomed)
                    },
            )
        } else {
            // Divider shown when zoomLabel gives no text.
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(28.dp)
                    .background(Pose.onVideo2),
            )
        }
        // The margins treat levels within 0.001 of 1 or 5 as at the bound. That half is then
        // disabled and its icon is drawn in the disabled tint.
        PillHalf(
            icon = Icons.Rounded.Add,
            description = t("Zoom in", "放大"),
            enabled = enabled && level < 4.999,
            level = zoomed,
            onClick = { onZoom(+1) },
        )
    }
}

@Composable
private fun PillHalf(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    level: String?,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(GloveTarget)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = description
                // With no level label, the state is spoken as "1×".
                stateDescription = level ?: "1×"
            },
        contentAlignment = Alignment.Center,
    ) {
        // Null, because the enclosing Box already carries the description.
        Icon(
            icon,
            contentDescription = null,
            tint = if (enabled) Pose.onVideo else Pose.textDisabled,
            modifier = Modifier.size(26.dp),
        )
    }
}

/**
 * Shared custom zoom/pan gesture. It tracks events only while two or more fingers are down or the
 * view is already [zoomed]; a single finger at 1× passes through. Until the gesture is captured, a
 * single finger must travel beyond the touch slop. Each tracked step is reported to [onPreview]
 * and moved pointers are consumed; on release [onEnd] receives the accumulated gesture, or null if
 * nothing was captured.
 */
internal suspend fun PointerInputScope.sharedZoomGestures(
    zoomed: () -> Boolean,
    onPreview: (k: Float, pan: Offset, centroid: Offset) -> Unit,
    onEnd: (ZoomGesture?) -> Unit,
) {
    awaitEachGesture {
        // Also starts on a down that a child has already consumed.
        awaitFirstDown(requireUnconsumed = false)
        var k = 1.0
        var anchor: Offset? = null
        var rawPanX = 0.0; var rawPanY = 0.0
        var captured = false
        val slop = viewConfiguration.touchSlop
        var travel = 0f
        while (true) {
            val event = awaitPointerEvent()
            val pressed = event.changes.count { it.pressed }
            if (pressed == 0) break
            // A single finger at 1× is skipped without being consumed, so it reaches other
            // handlers; it does not count toward the slop either.
            if (pressed < 2 && !zoomed()) continue
            val dk = event.calculateZoom()
            val pan = event.calculatePan()
            // Centroid of the previous positions. It can be Unspecified, so the anchor is set from
            // the first event that has one.
            val c = event.calculateCentroid(useCurrent = false)
            // Before capture, pan and scale change add up as travel against the touch slop.
            if (!captured) {
                // Scale change is weighted so that a 2% step (dk = 1.02) counts as 2 px of travel,
                // the same as a 2 px pan.
                travel += abs(pan.x) + abs(pan.y) + abs(dk - 1f) * 100f
                // Two or more fingers capture at once, whatever the travel; only a lone finger on
                // a zoomed view has to pass the slop.
                if (travel < slop && pressed < 2) continue
            }
            captured = true
            // The first specified centroid after capture anchors the gesture.
            if (anchor == null && c != Offset.Unspecified) {
                anchor = c
            }
            // k is the product of the per-event factors, so steps of 1.1 then 1.2 give 1.32.
            // onPreview below gets only the single step.
            k *= dk
            rawPanX += pan.x; rawPanY += pan.y
            onPreview(dk, pan, c)
            // Only moved pointers are consumed. Presses and releases stay unconsumed.
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
        // Copied to a val so it can be smart-cast to non-null below.
        val start = anchor
        onEnd(
            if (captured && start != null) {
                // A captured gesture that never got a centroid still ends as null.
                ZoomGesture(k, start.x.toDouble(), start.y.toDouble(), rawPanX, rawPanY)
            } else {
                null
            },
        )
    }
}

/**
 * The zoom pill plus, beside it, a "Fill" button (zoom direction 2) shown while there is a fill
 * target and zoom is enabled. Any zoom action within [FILL_ABSORB_MS] of a Fill press is dropped;
 * [MobileSheets.clock] is the time source.
 */
@Composable
internal fun ZoomPillFill(ui: MobilePlayerUi, sheets: MobileSheets) {
    val zoom = { dir: Int ->
        val now = sheets.clock()
        if (sheets.fillPressedAt == Long.MIN_VALUE || now - sheets.fillPressedAt >= FILL_ABSORB_MS) {
            // Only a Fill press restarts the window. After Fill at t = 1000, a +1 at 1400 is
            // dropped and one at 1600 passes.
            if (dir == 2) sheets.fillPressedAt = now
            ui.onZoom(dir)
        }
    }
    ZoomPill(ui.zoomLevel, ui.zoomEnabled, zoom)
    // The Fill chip is left out when fillTarget is zero or negative, or when zoom is disabled.
    if (ui.fillTarget > 0f && ui.zoomEnabled) {
        val label = t("Fill", "铺满")
        Row(
            modifier = Modifier
                .height(GloveTarget)
                .clip(RoundedCornerShape(24.dp))
                .background(Pose.videoChip)
                .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(24.dp))
                .clickable(role = Role.Button, onClickLabel = label) { zoom(2) }
                .padding(horizontal = 12.dp)
                .semantics { contentDescription = label },
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.Fullscreen,
                contentDescription = null,
                tint = Pose.onVideo,
                modifier = Modifier.size(22.dp),
            )
            Text(label, color = Pose.onVideo, maxLines = 1, style = MaterialTheme.typography.labelLarge)
        }
    }
}
