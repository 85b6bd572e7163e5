/*
 * Composables for a playback transport: a scrubber row that maps a millisecond position onto a
 * slider with an elapsed/total label, and an action row of speed, step, play and optional
 * full-screen keys. SharedTransportActions builds the step keys from GlyphButton and the centre
 * key from TransportPlayButton. TransportPlayButton reads LocalHeldPlay and, when a value is
 * present, lets it override the glyph, the click and the labels, and draws a share ring.
 * GlyphButton hands clicks to the stepScan modifier whenever a scan callback is supplied. Every
 * label is passed to t as an English and Chinese pair.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.calls.LocalHeldPlay
import video.pose.app.ui.theme.Pose

/**
 * Playback-transport controls: a scrubber row (slider and time label) and a
 * full-width transport row (speed, step keys, play and optional maximize).
 */

internal val TransportButtonSize: Dp = 48.dp
/**
 * Larger than TransportButtonSize; the play disc and its ring Canvas both use it, so the ring
 * always matches the disc.
 */
internal val TransportPlaySize: Dp = 56.dp

/**
 * The scrubber row: a seek slider with the elapsed / total time label trailing
 * it at a fixed gap.
 */
@Composable
internal fun SharedTransportScrubber(
    positionMs: Long,
    durationMs: Long,
    enabled: Boolean,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
    onSeekFinished: (() -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Duration is floored at 1 so the range is never the empty 0..0, e.g. durationMs 0 gives
        // range 0..1. The position is clamped into that range, so a negative or overshooting
        // position pins the thumb to an end. Slider floats are truncated back to Long, so 1234.9
        // seeks to 1234.
        Slider(
            value = positionMs.toFloat().coerceIn(0f, durationMs.coerceAtLeast(1L).toFloat()),
            onValueChange = { onSeek(it.toLong()) },
            modifier = Modifier.weight(1f),
            enabled = enabled,
            valueRange = 0f..durationMs.coerceAtLeast(1L).toFloat(),
            onValueChangeFinished = onSeekFinished,
            colors = SliderDefaults.colors(inactiveTrackColor = Pose.outline),
        )
        // The label formats the raw values, not the clamped slider value, so a position past the
        // duration shows as it is.
        Text(
            text = "${formatTransportTime(positionMs)} / ${formatTransportTime(durationMs)}",
            modifier = Modifier.padding(start = 8.dp),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * The transport row: speed, step keys, play and (optionally) maximize in one
 * evenly spaced row, between the [leading] and [trailing] slots.
 *
 * The step keys scan through time when [onScan] is given; the back key passes
 * the negated amount.
 *
 * [speedControl] replaces the speed readout; when null the plain [onSpeed]
 * readout is used.
 */
@Composable
internal fun SharedTransportActions(
    playing: Boolean,
    enabled: Boolean,
    speed: Float,
    maximized: Boolean,
    onPlayPause: () -> Unit,
    onStepBack: () -> Unit,
    onStepForward: () -> Unit,
    onSpeed: () -> Unit,
    onMaximize: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    speedControl: (@Composable RowScope.() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
    leading: @Composable RowScope.() -> Unit = {},
    edge: Dp = 4.dp,
    onScan: ((Long) -> Unit)? = null,
) {
    // SpaceEvenly spreads every child, slots included, with equal gaps; edge is the only outer
    // padding.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = edge),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Slot order is fixed: leading, speed, back, play, forward, trailing, then maximize last.
        leading()
        if (speedControl != null) {
            speedControl()
        } else {
            // Whole speeds drop the decimal and fractional ones keep it, e.g. 1.0 shows "1×" and
            // 1.5 shows "1.5×".
            GlyphButton("${if (speed % 1f == 0f) speed.toInt() else speed}×", t("Speed", "速度"), enabled, onClick = onSpeed)
        }
        // The back key wraps onScan so each amount is negated, e.g. scan(300) reaches onScan as
        // -300; if onScan is null this stays null and the key is a plain click.
        GlyphButton("−0.1", t("−0.1 s", "−0.1 秒"), enabled, onScan?.let { scan -> { v: Long -> scan(-v) } }, onStepBack)
        TransportPlayButton(playing, enabled, onPlayPause)
        // The forward key passes onScan unchanged, so amounts keep their sign.
        GlyphButton("+0.1", t("+0.1 s", "+0.1 秒"), enabled, onScan, onStepForward)
        trailing()
        if (onMaximize != null) {
            // Built inline at the same size as GlyphButton; its description stays "Full screen" in
            // both states and only the icon swaps.
            Box(
                modifier = Modifier.size(TransportButtonSize).clip(CircleShape)
                    .clickable(enabled = enabled, role = Role.Button) { onMaximize() }
                    .semantics { contentDescription = t("Full screen", "全屏") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (maximized) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
                    contentDescription = null, modifier = Modifier.size(24.dp),
                    tint = if (enabled) Pose.textPrimary else Pose.textDisabled,
                )
            }
        }
    }
}

/**
 * Round play/pause disc. Without a LocalHeldPlay value it follows playing; with one, armed drives
 * the glyph, interactive gates the click, and pct drives the ring.
 */
@Composable
internal fun TransportPlayButton(playing: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // While play is held, armed shows the pause glyph; held-not-armed keeps
    // the play glyph, dimmed to 0.6 alpha.
    val held = LocalHeldPlay.current
    // With no held value the glyph follows playing; a held value replaces playing entirely.
    val shown = held?.armed ?: playing
    // Order matters: armed is checked first, then any held value reads "Play" whatever playing
    // says.
    val description = when {
        held?.armed == true -> t("Pause", "暂停")
        held != null -> t("Play", "播放")
        playing -> t("Pause", "暂停")
        else -> t("Play", "播放")
    }
    val arcInk = Pose.onGold
    // The ring track uses the ink colour at quarter alpha so the filled share stands out against
    // it.
    val arcTrack = Pose.onGold.copy(alpha = 0.25f)
    // The click needs enabled and, while held, also held.interactive.
    Box(
        modifier = Modifier
            .size(TransportPlaySize).clip(CircleShape)
            // Gold disc with an edge border; surface and divider when disabled.
            .background(if (enabled) Pose.gold else Pose.surface)
            .border(
                width = if (enabled) 2.dp else 1.5.dp,
                color = if (enabled) Pose.goldEdge else Pose.divider,
                shape = CircleShape,
            )
            .clickable(enabled = enabled && (held == null || held.interactive), role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = description
                // The extra state text is set only while held.
                if (held != null) stateDescription =
                    t("Play starts when everyone has the video", "所有人加载完成后开始播放")
            },
        contentAlignment = Alignment.Center,
    ) {
        // While play is held, a ring around the disc shows the held share
        // (a quarter when it is unknown).
        if (held != null) {
            // The ring is drawn over the disc background and under the glyph, at the disc's full
            // size.
            androidx.compose.foundation.Canvas(Modifier.size(TransportPlaySize)) {
                val stroke = 3.dp.toPx()
                // Insetting by half the stroke keeps the stroke inside the bounds: 2dp + 1.5dp =
                // 3.5dp, so the ring box is 56 - 7 = 49dp and the stroke's outer edge sits 2dp
                // inside the disc.
                val inset = 2.dp.toPx() + stroke / 2
                val arc = androidx.compose.ui.geometry.Size(
                    size.width - inset * 2, size.height - inset * 2,
                )
                // Full-circle track behind the share arc.
                drawArc(
                    color = arcTrack, startAngle = 0f, sweepAngle = 360f, useCenter = false,
                    topLeft = androidx.compose.ui.geometry.Offset(inset, inset), size = arc,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke),
                )
                // The share starts at the top (-90°) and runs clockwise by pct of a turn, e.g. pct
                // 50 sweeps 180°; a null pct uses 25, a 90° quarter.
                drawArc(
                    color = arcInk, startAngle = -90f,
                    sweepAngle = (held.pct ?: 25) / 100f * 360f, useCenter = false,
                    topLeft = androidx.compose.ui.geometry.Offset(inset, inset), size = arc,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(
                        width = stroke, cap = androidx.compose.ui.graphics.StrokeCap.Round,
                    ),
                )
            }
        }
        // Held but not armed dims the glyph to 0.6 alpha on top of the enabled or disabled tint.
        Icon(
            if (shown) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            contentDescription = null, modifier = Modifier.size(28.dp),
            tint = (if (enabled) Pose.onGold else Pose.textDisabled)
                .copy(alpha = if (held != null && !held.armed) 0.6f else 1f),
        )
    }
}

/**
 * A round neutral text key. With [onScan] it uses [stepScan] for clicks and
 * scanning; otherwise it is a plain button.
 */
@Composable
internal fun GlyphButton(
    face: String, description: String, enabled: Boolean,
    onScan: ((Long) -> Unit)? = null,
    onClick: () -> Unit,
) {
    // stepScan receives the description, enabled flag and both callbacks; only the plain branch
    // sets its own click and description here.
    Box(
        modifier = Modifier.size(TransportButtonSize).clip(CircleShape)
            .then(
                if (onScan != null) Modifier.stepScan(description, enabled, onClick, onScan)
                else Modifier
                    .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                    .semantics { contentDescription = description }
            ),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps faces like "+0.1" from wrapping inside the 48dp circle.
        Text(
            face, color = if (enabled) Pose.textPrimary else Pose.textDisabled,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** Formats [ms] as `MM:SS`; negative values show as `00:00`. */
internal fun formatTransportTime(ms: Long): String {
    // Integer division truncates, e.g. 59,999 ms is 59 s and shows "00:59"; -1,500 ms gives -1 and
    // is floored to 0.
    val total = (ms / 1000).coerceAtLeast(0)
    // Minutes are not capped at 59, so 3,600,000 ms shows "60:00".
    return "%02d:%02d".format(total / 60, total % 60)
}
