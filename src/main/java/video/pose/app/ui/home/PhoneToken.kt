package video.pose.app.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatteryAlert
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.PriorityHigh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseColors

/** 设备令牌的显示状态：外环 + 角标。 */
data class PhoneToken(
    val ring: Ring,
    val badge: TokenBadge?,
    /** 电量不足。 */
    val lowBattery: Boolean,
    /** 整枚褪灰显示。 */
    val dimmed: Boolean,
    /** 徽标转圈。 */
    val spinning: Boolean,
)

/**
 * Shared phone "tokens" — the circular markers that Home draws for each phone.
 *
 * State is carried by the ring + a small badge glyph, never by colour alone: the glyph identifies
 * device class, status is on the ring/badge, identity in colour.
 */

/** Deterministic colour slot for a phone id — purely an identity aid. */
internal fun phoneColorIndex(id: String): Int = (id.hashCode() and Int.MAX_VALUE) % 6

/**
 * phoneColorIndex clears the sign bit rather than taking abs, so a negative hashCode still gives a
 * slot in 0..5. For example, -7 becomes 2147483641, which lands in slot 1. The identity palette
 * must therefore hold at least six entries.
 */
@Composable
internal fun phoneColor(id: String): Color = Pose.colors.identity[phoneColorIndex(id)]

/**
 * A row's fill colour. A user-assigned [PhoneRow.colorKey] takes priority; otherwise the local
 * device gets the neutral divider and any other phone a DETERMINISTIC id-hash slot.
 */
@Composable
internal fun phoneFill(row: PhoneRow): Color = phoneFill(row, Pose.colors)

/** Palette-parameterised overload, for callers drawing under an explicit [PoseColors]. */
internal fun phoneFill(row: PhoneRow, scheme: PoseColors): Color {
    // key.ordinal indexes the identity palette directly, so PhoneColor's declaration order must
    // match that palette. A missing or unrecognised colorKey yields null and falls through to the
    // rules below.
    val key = PhoneColor.of(row.colorKey)
    return when {
        // Keyed identity wins.
        key != null -> scheme.identity[key.ordinal]
        // The local device gets the neutral divider.
        row.link == Link.SELF -> scheme.divider
        // Otherwise a deterministic swatch, so an unkeyed/auto phone never falls back colourless.
        else -> scheme.identity[phoneColorIndex(row.id)]
    }
}

/**
 * An explicit iconKey wins. Otherwise the local device shows the phone glyph and every other
 * device shows a camera.
 */
internal fun phoneIcon(row: PhoneRow): PhoneIcon =
    PhoneIcon.of(row.iconKey) ?: if (row.link == Link.SELF) PhoneIcon.PHONE else PhoneIcon.CAMERA

/** Icon tint on the neutral divider swatch must be a readable dark glyph, not an identity colour. */
@Composable
internal fun glyphTint(row: PhoneRow): Color = glyphTint(row, Pose.colors)

/** Palette-parameterised overload, for callers drawing under an explicit [PoseColors]. */
internal fun glyphTint(row: PhoneRow, scheme: PoseColors): Color =
    if (row.link == Link.SELF && PhoneColor.of(row.colorKey) == null) scheme.textPrimary else Pose.ink

/**
 * Whether the local device gets the small "this phone" mark: only when its icon is not already
 * the phone glyph.
 */
internal fun selfMark(row: PhoneRow): Boolean =
    row.link == Link.SELF && phoneIcon(row) != PhoneIcon.PHONE

/** The accessible identity label. The local device reads as "This phone", never a blank identity. */
internal fun phoneLabel(row: PhoneRow): String =
    if (row.link == Link.SELF) t(
        "{name} · This phone", "{name} · 本机", "name" to row.name,
    ) else row.name

/**
 * Badge states outrank selection and pairing. A selected phone that is recording shows the
 * recording ring, not the selected one. PROBLEM, LAST_RECORDING and a null badge fall through to
 * the selection and pairing checks.
 */
internal fun phoneToken(row: PhoneRow): PhoneToken {
    val ring = when (row.badge) {
        Badge.RECORDING -> Ring.RECORDING
        Badge.PREPARING, Badge.STARTING, Badge.STOPPING -> Ring.BUSY
        Badge.READY -> Ring.READY
        else -> when {
            row.selected -> Ring.SELECTED
            row.link == Link.ACCOUNT_PENDING || row.link == Link.FINISHING_PAIRING ||
                row.link == Link.WAITING_SIGN_IN -> Ring.PAIRING
            else -> Ring.NONE
        }
    }
    // Order decides which single badge shows. Recording beats problem, and the upload-later mark
    // appears only when no status badge applies. LAST_RECORDING reuses the ready check.
    val badge: TokenBadge? = when {
        row.badge == Badge.RECORDING -> TokenBadge.RECORDING
        row.badge == Badge.PROBLEM -> TokenBadge.PROBLEM
        row.badge == Badge.READY || row.badge == Badge.LAST_RECORDING -> TokenBadge.READY
        row.awaitingUpload -> TokenBadge.UPLOAD_LATER
        else -> null
    }
    // An unknown battery level is never treated as low, and exactly 20 % counts as low.
    val low = row.batteryPercent?.let { it <= 20 } ?: false
    // SELF is the device you are holding — it is never absent, so it is never faded.
    val dimmed = !row.recentlyActive && row.link != Link.SELF
    // Spinning is derived from the ring, so BUSY and PAIRING always draw the animated arc instead
    // of a solid ring.
    return PhoneToken(
        ring = ring,
        badge = badge,
        lowBattery = low,
        dimmed = dimmed,
        spinning = ring == Ring.BUSY || ring == Ring.PAIRING,
    )
}

/**
 * One accessible sentence for a whole token. The ring, dim and badge are otherwise colour / glyph
 * alone, so a screen reader would get nothing (or a bare device name) without this. Availability is
 * spoken separately via `disabled()` in the token's semantics.
 */
internal fun tokenDescription(row: PhoneRow, armed: Boolean = false): String = buildString {
    val token = phoneToken(row)
    append(phoneLabel(row))
    append(t(": ", "："))
    val parts = mutableListOf<String>()
    // Selection state is always spoken, so the text after the label is never empty.
    parts += if (row.selected) t("selected", "已选") else t("not selected", "未选")
    // Every badge is spoken, including the busy ones that show only as a ring.
    row.badge?.let { parts += copy(it) }
    if (row.awaitingUpload) parts += AWAITING_UPLOAD_SHORT
    // This uses the same dimmed flag as the drawing, so speech and visuals agree.
    if (token.dimmed) parts += t("not seen recently", "最近未出现")
    row.batteryPercent?.let {
        parts += t("battery {a} %", "电量 {a}%", "a" to it)
    }
    if (token.lowBattery) parts += t("low battery", "电量低")
    // This is the same set of links that gives Ring.PAIRING in phoneToken; keep the two in step.
    if (row.link == Link.ACCOUNT_PENDING || row.link == Link.FINISHING_PAIRING ||
        row.link == Link.WAITING_SIGN_IN
    ) parts += copy(row.link)
    // The armed state is otherwise a quiet check the eye can miss — name it.
    if (row.link == Link.SELF && armed) parts += t("available to other phones", "可供其他手机录制")
    append(parts.joinToString(t(", ", "，")))
}

/**
 * A circular phone token with a status ring and a small status badge.
 *
 * [size] is the circle; the ring extends a few dp beyond it.
 */
@Composable
internal fun PhoneTokenView(
    row: PhoneRow,
    size: Dp,
    armed: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val token = phoneToken(row)
    val fill = phoneFill(row)
    // BUSY and SELECTED share a colour and differ only by arc versus solid ring.
    val ringColor = when (token.ring) {
        Ring.RECORDING -> Pose.recordDot
        Ring.READY -> Pose.success
        Ring.SELECTED -> Pose.primary
        Ring.PAIRING -> Pose.textSecondary
        Ring.BUSY -> Pose.primary
        Ring.NONE -> Pose.surfaceBorder
    }
    // The ring, dim and badge are otherwise invisible to a screen reader; an unavailable phone
    // is marked `disabled()`.
    val selectable = row.available || row.selected
    // The lambda is rebuilt only when these keys change. tokenDescription reads nothing but row
    // and armed.
    val semantics = remember<SemanticsPropertyReceiver.() -> Unit>(row, armed, selectable) {
        {
            contentDescription = tokenDescription(row, armed)
            selected = row.selected
            if (!selectable) disabled()
        }
    }

    // The extra 12dp leaves 6dp on each side for the ring (size + 6dp) and the corner badges.
    Box(
        modifier = modifier
            .size(size + 12.dp)
            .semantics(properties = semantics),
        contentAlignment = Alignment.Center,
    ) {
        // Status ring — a quiet arc for progress, a solid ring for state.
        if (token.spinning) {
            // With no progress value this indicator is indeterminate, which suits busy and pairing
            // states of unknown length.
            CircularProgressIndicator(
                modifier = Modifier.size(size + 6.dp),
                color = ringColor,
                strokeWidth = 3.dp,
                trackColor = Pose.divider,
            )
        } else if (token.ring != Ring.NONE) {
            Canvas(Modifier.size(size + 6.dp)) {
                // The radius is pulled in by half the 3dp stroke so the stroke stays inside the
                // canvas. For example, size 48dp gives a 54dp canvas, a 27dp half-width and a
                // 25.5dp stroke centre.
                val radius = this.size.minDimension / 2
                drawCircle(
                    color = ringColor,
                    radius = radius - 1.5.dp.toPx(),
                    style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }

        // The token. Offline dims the fill to a sunken neutral and strokes a thin ring:
        // colour + geometry, together with the badge, not colour alone.
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(if (token.dimmed) Pose.sunken else fill)
                .then(if (token.dimmed) Modifier.border(1.5.dp, Pose.divider, CircleShape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // No description here, because the outer Box's semantics already speaks for the whole
            // token.
            Icon(
                phoneIcon(row).glyph,
                contentDescription = null,
                modifier = Modifier.size(size / 2),
                tint = if (token.dimmed) Pose.textDisabled else glyphTint(row),
            )
        }

        // Status badge — bottom-right corner.
        token.badge?.let { badge ->
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(Pose.background),
                contentAlignment = Alignment.Center,
            ) {
                // Each 14dp disc sits in an 18dp background circle, leaving a 2dp halo that
                // separates it from the token fill.
                when (badge) {
                    TokenBadge.RECORDING -> Box(
                        Modifier.size(14.dp).clip(CircleShape).background(Pose.recordDot),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(Pose.onRecord))
                    }
                    TokenBadge.PROBLEM -> Box(
                        Modifier.size(14.dp).clip(CircleShape).background(Pose.warning),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.PriorityHigh, null, Modifier.size(10.dp), Pose.onStatus)
                    }
                    TokenBadge.UPLOAD_LATER -> Box(
                        Modifier.size(14.dp).clip(CircleShape).background(Pose.warning),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.CloudUpload, null, Modifier.size(10.dp), Pose.onStatus)
                    }
                    TokenBadge.READY -> Box(
                        Modifier.size(14.dp).clip(CircleShape).background(Pose.success),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.Check, null, Modifier.size(12.dp), Pose.onStatus)
                    }
                }
            }
        }

        // Low-battery marker — top-right, kept clear of the status badge's corner.
        if (token.lowBattery) {
            // The low-battery marker stays top-right so it never overlaps the bottom-right status
            // badge.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(Pose.background),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.BatteryAlert, null, Modifier.size(14.dp), Pose.warning)
            }
        }

        // While armed, the local device gets a small green marker top-left to say
        // "available to others".
        if (row.link == Link.SELF && armed) {
            // Top-left is free of the other markers, and the spoken description names this state
            // too.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(Pose.background),
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(Pose.success))
            }
        }

        // The local device with a non-phone icon gets a tiny phone glyph bottom-left.
        if (selfMark(row)) {
            // Bottom-left is used only when selfMark holds, so the phone glyph never repeats the
            // main icon.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(Pose.background),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.PhoneAndroid, null, Modifier.size(10.dp), Pose.textPrimary)
            }
        }
    }
}
