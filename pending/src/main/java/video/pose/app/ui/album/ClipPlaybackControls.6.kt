package video.pose.app.ui.album

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import video.pose.app.album.ClipFrame
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseColors
import video.pose.app.ui.theme.PoseTokens

// Draws the review timeline: the frame strip, the applied and draft trim
// ranges, the trim handles, the offered bands, the ticks, the landed lines and
// the playhead.
private fun reviewTimelineLambda29Body(
    side: Dp,
    shown: Long,
    applied: LongRange?,
    draft: LongRange?,
    shownBands: List<LongRange>,
    offered: LongRange?,
    colors: PoseColors,
    shownTicks: List<TimelineTick>,
    shownA: Long?,
    shownB: Long?,
    enabled: Boolean,
    span: LongRange,
    picture: ImageBitmap?,
    cells: Int,
    frame: ClipFrame?,
    editing: TrimEditing?,
    bounded: Boolean,
    reveal: State<Float>,
    canvas: DrawScope,
) = with(canvas) {
    // Every position goes through x(), and the same inset is the slab's left and right margin. The
    // trim handles and the range rings draw into that margin outside the clip.
    val inset = side.toPx()
    fun x(ms: Long) = reviewTimelineLambda29X(inset, this, span, ms)
    // Computed once and shared by the progress bar, the dimming and the playhead, so all three
    // meet at the same x.
    val head = x(shown)
    // The slab's rounded outline; everything up to the trim overlays is
    // clipped to it.
    val slabPath = Path().apply {
        addRoundRect(
            RoundRect(
                inset,
                0f,
                size.width - inset,
                size.height,
                CornerRadius(6.dp.toPx()),
            ),
        )
    }
    // Only the bar, frames and masks are clipped. The rings, handles, bands, ticks and playhead
    // come after the clip, so a START handle drawn left of the slab's start stays visible.
    withTransform({ clipPath(slabPath) }) {
        // Bar fades out as the frames reveal in.
        if (reviewTimelineLambda28(reveal) < 1f) {
            val bar = size.height / 2
            drawLine(
                colors.outline,
                Offset(inset, bar),
                Offset(size.width - inset, bar),
                strokeWidth = 4.dp.toPx(),
                alpha = 1f - reviewTimelineLambda28(reveal),
            )
            // Progress part of the bar, from the start to the playhead.
            drawLine(
                colors.primary,
                Offset(inset, bar),
                Offset(head, bar),
                strokeWidth = 4.dp.toPx(),
                alpha = 1f - reviewTimelineLambda28(reveal),
            )
        }
        // Frames fade in with the reveal.
        if (picture != null && reviewTimelineLambda28(reveal) > 0f) {
            val slabWidth = size.width - inset * 2
            // Integer division, so cells must be positive when a picture is given. Leftover
            // columns are never sampled; for example, width 1000 with 3 cells gives 333 and skips
            // one column.
            val sourceCell = picture.width / cells
            val cellPx = slabWidth / cells
            // Source crop width and height that match the on-screen cell's
            // aspect.
            val framesShown =
                (picture.height * cellPx / size.height)
                    .coerceIn(1f, sourceCell.toFloat())
            // If the width clamp above kicked in, fewer source rows are cropped to keep the
            // aspect. For example, height 100, cellPx 40, size.height 50 asks for 80 columns. With
            // sourceCell 60 it clamps to 60, so 50 * 60 / 40 = 75 of the 100 rows are used.
            val cropSrc = (size.height * framesShown / cellPx).coerceIn(1f, picture.height.toFloat())
            if (frame != null) {
                // Map each source cell onto its on-screen cell through the frame.
                for (i in 0 until cells) {
                    // Edges are rounded to whole pixels so neighbouring cells share an edge with
                    // no seam or overlap.
                    val dst =
                        Rect(
                            (inset + i * cellPx).roundToInt().toFloat(),
                            0f,
                            (inset + (i + 1) * cellPx).roundToInt().toFloat(),
                            size.height,
                        )
                    drawFramed(
                        picture,
                        framedDraw(
                            Rect(
                                i.toFloat() * sourceCell,
                                0f,
                                (i + 1).toFloat() * sourceCell,
                                picture.height.toFloat(),
                            ),
                            dst,
                            frame,
                        ),
                        dst,
                        reviewTimelineLambda28(reveal),
                    )
                }
            } else {
                for (i in 0 until cells) {
                    // Center-crop each source cell.
                    val centerX = (i * sourceCell + (sourceCell - framesShown) / 2f).roundToInt()
                    val centerY = ((picture.height - cropSrc) / 2f).roundToInt()
                    // The width is the difference of the rounded edges, so the cell widths add up
                    // to the slab width instead of drifting by rounding.
                    drawImage(
                        picture,
                        srcOffset = IntOffset(centerX, centerY),
                        srcSize =
                            IntSize(
                                framesShown.roundToInt().coerceAtLeast(1),
                                cropSrc.roundToInt().coerceAtLeast(1),
                            ),
                        dstOffset = IntOffset((inset + i * cellPx).roundToInt(), 0),
                        dstSize = IntSize(
                            ((i + 1) * cellPx).roundToInt() - (i * cellPx).roundToInt(),
                            size.height.roundToInt(),
                        ),
                        alpha = reviewTimelineLambda28(reveal),
                    )
                }
            }
            // Dim past the playhead while not editing.
            if (editing == null) {
                // This spans from the playhead to the right edge of the canvas; the clip trims it
                // to the slab.
                drawRect(
                    Pose.black,
                    topLeft = Offset(head, 0f),
                    size = Size(size.width - head, size.height),
                    alpha = reviewTimelineLambda28(reveal) * 0.45f,
                )
            }
            // Mask outside the draft range, or outside the applied range when
            // bounded.
            (draft ?: if (bounded) applied else null)?.let { cutRange ->
                val cutIn = x(cutRange.first)
                // This starts at x 0 and so also covers the inset, which the clip cuts away.
                drawRect(
                    Pose.black,
                    size = Size(cutIn, size.height),
                    alpha =
                        reviewTimelineLambda28(reveal) *
                            0.65f,
                )
                val cutOut = x(cutRange.last)
                drawRect(
                    Pose.black,
                    topLeft = Offset(cutOut, 0f),
                    size = Size(size.width - cutOut, size.height),
                    alpha = reviewTimelineLambda28(reveal) * 0.65f,
                )
            }
        }
    }
    // Applied range: gold ring.
    applied?.let { applied ->
        val ringStroke = 2.dp.toPx()
        // Shifted in by half the stroke so the ring lies inside the range's x bounds. The width
        // clamp keeps an empty or reversed range from giving a negative size.
        drawRoundRect(
            colors.gold,
            topLeft = Offset(x(applied.first) + ringStroke / 2, ringStroke / 2),
            size = Size(
                (x(applied.last) - x(applied.first) - ringStroke).coerceAtLeast(0f),
                size.height - ringStroke,
            ),
            cornerRadius = CornerRadius(4.dp.toPx()),
            style = Stroke(ringStroke),
        )
    }
    // Draft range: gold top and bottom edges plus a handle at each end.
    draft?.let { draft ->
        val ringStroke = 3.dp.toPx()
        val draftLeft = x(draft.first)
        // Clamped at 0 so a reversed draft draws no edges rather than a negative width.
        val draftSpan = (x(draft.last) - draft.first.let(::x)).coerceAtLeast(0f)
        drawRect(colors.gold, topLeft = Offset(draftLeft, 0f), size = Size(draftSpan, ringStroke))
        drawRect(
            colors.gold,
            topLeft = Offset(draftLeft, size.height - ringStroke),
            size = Size(draftSpan, ringStroke),
        )
        val handleWidth = 12.dp.toPx()
        val gripWidth = 2.dp.toPx()
        val gripHeight = 16.dp.toPx()
        listOf(TrimHandle.START, TrimHandle.END).forEach { handle ->
            val tx = x(if (handle == TrimHandle.START) draft.first else draft.last)
            // The START handle sits left of its time and the END handle right of it, so both stay
            // outside the draft range.
            val handleLeft = if (handle == TrimHandle.START) tx - handleWidth else tx
            drawRoundRect(
                colors.gold,
                topLeft = Offset(handleLeft, 0f),
                size = Size(handleWidth, size.height),
                cornerRadius = CornerRadius(4.dp.toPx()),
            )
            // Only the grip of the handle being dragged is drawn at full strength.
            drawRoundRect(
                if (editing?.active == handle) {
                    colors.onGold
                } else {
                    colors.onGold.copy(alpha = 0.6f)
                },
                topLeft =
                    Offset(
                        handleLeft + (handleWidth - gripWidth) / 2,
                        (size.height - gripHeight) / 2,
                    ),
                size = Size(gripWidth, gripHeight),
                cornerRadius = CornerRadius(1.dp.toPx()),
            )
        }
    }
    // Offered bands along the bottom edge: the offered one solid, the rest
    // dashed; the applied range is skipped.
    val bandY = size.height - 1.5.dp.toPx()
    shownBands.forEach { br ->
        if (br != applied) {
            if (br == offered) {
                drawLine(
                    colors.gold.copy(alpha = 0.8f),
                    Offset(x(br.first), bandY),
                    Offset(x(br.last), bandY),
                    strokeWidth = 3.dp.toPx(),
                )
            } else {
                drawLine(
                    colors.gold.copy(alpha = 0.45f),
                    Offset(x(br.first), bandY),
                    Offset(x(br.last), bandY),
                    strokeWidth = 3.dp.toPx(),
                    pathEffect =
                        PathEffect.dashPathEffect(
                            floatArrayOf(
                                6.dp.toPx(),
                                4.dp.toPx(),
                            ),
                        ),
                )
            }
        }
    }
    // Ticks: own and pinned ones in gold, each drawn over a casing so it stays
    // legible over lines and the playhead.
    val casing = 1.dp.toPx()
    shownTicks.forEach { tick ->
        val own = tick.own || tick.pin
        val blockWidth = 4.dp.toPx()
        val blockHeight = if (tick.pin) 16.dp.toPx() else 10.dp.toPx()
        // Subtracting 2dp centers the 4dp block on the tick's time.
        val left = x(tick.ms) - 2.dp.toPx()
        val inkColor =
            if (own) colors.gold else colors.textSecondary
        // The casing is 1dp larger on every side, so its top starts above the canvas at -casing.
        drawRoundRect(
            if (own) PoseTokens.markerCasing else colors.surface,
            topLeft = Offset(left - casing, -casing),
            size = Size(blockWidth + 2 * casing, blockHeight + 2 * casing),
            cornerRadius = CornerRadius(2.dp.toPx() + casing),
        )
        drawRoundRect(
            inkColor,
            topLeft = Offset(left, 0f),
            size = Size(blockWidth, blockHeight),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
    }
    // Landed lines, each over a surface-colored backing.
    listOfNotNull(shownA, shownB).forEach { land ->
        val lx = x(land)
        // This backing is 2 * casing wider than the line, so 1dp of surface shows on each side.
        drawLine(colors.surface, Offset(lx, 0f), Offset(lx, size.height), 2.dp.toPx() + 2 * casing)
        drawLine(
            colors.textPrimary,
            Offset(lx, 0f),
            Offset(lx, size.height),
            2.dp.toPx(),
        )
    }
    // Playhead line and its end caps, each over a surface-colored backing.
    val headColor =
        if (enabled) {
            colors.textPrimary
        } else {
            colors.textDisabled
        }
    drawLine(
        colors.surface,
        Offset(head, 0f),
        Offset(head, size.height),
        2 * casing + 3.dp.toPx(),
    )
    drawLine(headColor, Offset(head, 0f), Offset(head, size.height), 3.dp.toPx())
    // The top cap ends exactly at y 0 and the bottom cap starts at the bottom edge, so both sit
    // outside the canvas height.
    listOf(-4.dp.toPx(), size.height).forEach { y ->
        drawRoundRect(
            colors.surface,
            topLeft = Offset(head - 4.dp.toPx() - casing, y - casing),
            size = Size(8.dp.toPx() + 2 * casing, 4.dp.toPx() + 2 * casing),
            cornerRadius = CornerRadius(2.dp.toPx() + casing),
        )
        drawRoundRect(
            headColor,
            topLeft = Offset(head - 4.dp.toPx(), y),
            size = Size(8.dp.toPx(), 4.dp.toPx()),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
    }
}
