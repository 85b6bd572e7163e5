package video.pose.app.ui.album

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.LongRange
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/** Horizontal position of time [t] on the canvas, keeping [inset] free at both ends. */
private fun fractionX(inset: Float, draw: DrawScope, span: LongRange, t: Long): Float =
    inset + windowFraction(span, t) * (draw.size.width - 2f * inset)


/**
 * Place the scrubbing bubble centred above the finger, clamped horizontally inside the content box
 * and vertically to the bar's height.
 */
private fun Placeable.PlacementScope.placeBubble(
    bubble: Placeable,
    constraints: Constraints,
    barHeight: Dp,
    finger: MutableState<Offset>,
) {
    // Centre the bubble on the finger, then keep it inside the box. coerceAtLeast(0) avoids an
    // empty range, which coerceIn rejects, when the bubble is wider than the box. With maxWidth
    // 300 and width 80, finger x 290 gives 250, clamped to 220.
    val bx = (finger.value.x - bubble.width / 2).roundToInt()
        .coerceIn(0, (constraints.maxWidth - bubble.width).coerceAtLeast(0))
    val fingerY = finger.value.y.coerceIn(0f, barHeight.toPx())
    // The bubble's bottom edge sits 24dp above the finger, so by can be negative and draw above
    // the bar.
    val by = (fingerY - 24.dp.toPx()).roundToInt() - bubble.height
    place(bubble, bx, by)
}


// ──────────────────────────── marks & mark navigation ────────────────────────────

/** Previous / next mark button; greyed out when there is no mark in that direction. */
@Composable
private fun MarkStepButton(
    nav: MarkNav,
    step: Int,
    modifier: Modifier,
    tint: Color = Pose.onVideo,
) {
    // Any negative step means previous; zero and positive steps both mean next.
    val enabled = if (step < 0) nav.hasPrev else nav.hasNext
    val description =
        if (step < 0) t("Previous mark", "上一个标记") else t("Next mark", "下一个标记")

    // Clipping before clickable keeps the ripple inside the rounded corners.
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(
                enabled = enabled,
                onClickLabel = description,
                role = Role.Button,
                onClick = { if (step < 0) nav.onPrev() else nav.onNext() },
            )
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The Box already carries the description, so a null here avoids announcing it twice.
        Icon(
            imageVector = if (step < 0) Icons.Rounded.ChevronLeft else Icons.Rounded.ChevronRight,
            contentDescription = null,
            tint = if (enabled) tint else Pose.textDisabled,
        )
    }
}
