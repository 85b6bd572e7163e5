package video.pose.app.ui.calls

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Toggle for the camera strip. When expand is true it shows a camera chip with a speaking dot;
 * otherwise it shows a small chevron tab.
 */
@Composable
internal fun StripControl(
    expand: Boolean,
    corner: Corner,
    count: Int,
    speaking: Boolean,
    edgeAligned: Boolean = false,
    onClick: () -> Unit,
) {
    val label = if (expand) t("Show cameras", "\u663e\u793a\u6444\u50cf\u5934")
    else t("Hide cameras", "\u9690\u85cf\u6444\u50cf\u5934")
    // Both START corners count as the left side; this picks the chevron direction and which edge
    // the control hugs.
    val left = corner == Corner.TOP_START || corner == Corner.BOTTOM_START
    // The tab starts hidden when created expanded and fades in to full opacity
    // whenever expand changes.
    val tabAlpha = remember { Animatable(if (expand) 0f else 1f) }
    // Keyed on expand, so the effect restarts each time it flips. The Animatable is remembered
    // once, so its start value comes only from the first composition.
    LaunchedEffect(expand) { tabAlpha.animateTo(1f, tween(200)) }
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = tabAlpha.value }
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = label
                // Screen readers hear the count as a bare number, and speaking is exposed as the
                // selected state.
                stateDescription = "$count"
                selected = speaking
            },
        contentAlignment =
            when {
                expand ->
                    if (!left)
                        Alignment.CenterEnd
                    else Alignment.CenterStart
                !edgeAligned -> Alignment.Center
                !left ->
                    Alignment.CenterEnd
                else -> Alignment.CenterStart
            },
    ) {
        if (expand) {
            // video chip: camera icon with a dot that shows whether someone is speaking
            Box(
                Modifier
                    .size(44.dp)
                    .shadow(4.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Pose.videoChip)
                    .border(1.5.dp, Pose.videoChipEdge, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // No description here because the parent Box's semantics already carry the label.
                Icon(
                    Icons.Rounded.Videocam,
                    contentDescription = null,
                    Modifier.size(22.dp),
                    tint = Pose.onVideo,
                )
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp)
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(if (speaking) Pose.primary else Pose.onVideo2)
                        .border(2.dp, Pose.videoChip, CircleShape)
                        .testTag(if (speaking) "present-speaking" else "present-quiet"),
                )
            }
        } else {
            // edge tab: chevron only
            val chevron =
                if (left)
                    Icons.Rounded.ChevronLeft
                else Icons.Rounded.ChevronRight
            Box(
                Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Pose.videoChip)
                    .border(1.5.dp, Pose.videoChipEdge, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    chevron,
                    contentDescription = null,
                    Modifier.size(20.dp),
                    tint = Pose.onVideo,
                )
            }
        }
    }
}

private fun Modifier.describeStripControl(label: String, count: Int, speaking: Boolean): Modifier =
    semantics {
        contentDescription = label
        stateDescription =
            "${t("Camera", "摄像头")} $count" +
                if (speaking) ", ${t("speaking", "发言中")}" else ""
    }

fun PresentGeometry.floating(
    picture: PresentPicture,
    density: Float,
    swapped: Boolean,
): PresentGeometry {
    val compact = width / density < 600f
    val inset = (if (compact) 8 else 12) * density
    val base = if (swapped) Rect(0f, 0f, width.toFloat(), height.toFloat())
    else picture.area ?: Rect(0f, 0f, width.toFloat(), height.toFloat())
    val areaWidth = base.right - base.left
    val areaHeight = base.bottom - base.top
    val left = corner == Corner.TOP_START || corner == Corner.BOTTOM_START
    val top = corner == Corner.TOP_START || corner == Corner.TOP_END
    // Entries whose flag is false are merged into one bounding box that stands for the content.
    // Entries flagged true are areas the picture must avoid.
    val controls = picture.floatingBounds.values
        .filterNot { it.second }
        .map { it.first }
    val exclusion =
        if (controls.isEmpty()) null
        else Rect(
            controls.minOf { it.left },
            controls.minOf { it.top },
            controls.maxOf { it.right },
            controls.maxOf { it.bottom },
        )
    val contentSize = exclusion ?: picture.bounds
    val landscape = contentSize?.let {
        // Landscape means more free height than free width. For a 1000x800 area with 900x400
        // content, 400 > 100, so a tall thumbnail is turned wide.
        areaHeight - (it.bottom - it.top) > areaWidth - (it.right - it.left)
    } ?: false
    val preferredWidth = if (landscape && !swapped && thumbW < thumbH) thumbH else thumbW
    val preferredHeight = if (landscape && !swapped && thumbW < thumbH) thumbW else thumbH
    val topClearance = if (contentSize != null && !landscape && !swapped) {
        contentSize.top - base.top
    } else {
        0f
    }
    val bottomClearance = if (contentSize != null && !landscape && !swapped) {
        base.bottom - contentSize.bottom
    } else {
        0f
    }
    val annotationHeight = topClearance.coerceAtLeast(bottomClearance)
    // A free band above or below the content of at least 30% of the area height sizes the picture
    // to fit inside it. For example, a 300 px band with a 12 px inset gives a height of 276.
    val annotationBands = annotationHeight >= areaHeight * 0.30f
    val annotationWidth: Int
    val annotationHeightPx: Int
    if (annotationBands) {
        val thumbnailRatio = thumbW.toFloat() / thumbH.coerceAtLeast(1)
        val requestedHeight = (annotationHeight - inset * 2).roundToInt().coerceAtLeast(1)
        val requestedWidth = (requestedHeight * thumbnailRatio).roundToInt()
            .coerceAtMost((areaWidth - inset * 2).roundToInt())
            .coerceAtLeast(1)
        annotationWidth = requestedWidth
        // The height is recomputed from the width after the width is capped, so the thumbnail
        // ratio still holds.
        annotationHeightPx = minOf(
            requestedHeight,
            (requestedWidth / thumbnailRatio).roundToInt().coerceAtLeast(1),
        )
    } else {
        annotationWidth = 0
        annotationHeightPx = 0
    }
    val targetWidth =
        when {
            swapped -> {
                val portrait = contentSize?.let { it.bottom - it.top > it.right - it.left } ?: true
                // When swapped, the short side is the larger of 120 dp and 30% of the smaller
                // screen side, and the long side is 16:9 of it. At 1080x1920 and density 3 this
                // gives 360 by 640. Unknown content counts as portrait.
                val small = max(120f * density, minOf(width, height) * 0.30f)
                val large = small * 16f / 9f
                if (portrait) small.roundToInt() else large.roundToInt()
            }
            annotationBands -> annotationWidth
            else -> preferredWidth
        }
    val targetHeight =
        when {
            swapped -> {
                val portrait = contentSize?.let { it.bottom - it.top > it.right - it.left } ?: true
                val small = max(120f * density, minOf(width, height) * 0.30f)
                val large = small * 16f / 9f
                if (portrait) large.roundToInt() else small.roundToInt()
            }
            annotationBands -> annotationHeightPx
            else -> preferredHeight
        }
    val pipWidth = targetWidth
        .coerceIn(1, (areaWidth).roundToInt().coerceAtLeast(1))
    val pipHeight = targetHeight
        .coerceIn(1, (areaHeight).roundToInt().coerceAtLeast(1))
    // maxX and maxY are clamped to at least minX and minY, so the coerceIn calls on the candidates
    // below never get an empty range.
    val minX = base.left.roundToInt().coerceIn(0, width - pipWidth)
    val maxX = (base.right.roundToInt() - pipWidth).coerceIn(minX, width - pipWidth)
    val minY = base.top.roundToInt().coerceIn(0, height - pipHeight)
    val maxY = (base.bottom.roundToInt() - pipHeight).coerceIn(minY, height - pipHeight)
    val preferredX = (if (left) base.left + inset else base.right - pipWidth - inset)
        .coerceIn(minX.toFloat(), maxX.toFloat())
    val band = if (annotationBands) topClearance > bottomClearance else top
    val preferredY =
        (
            if (band)
                base.top + inset + if (!left && !swapped && !annotationBands) 56 * density else 0f
            else base.bottom - pipHeight - inset
            )
            .coerceIn(minY.toFloat(), maxY.toFloat())
    val horizontals =
        listOf(preferredX, base.left + inset, base.right - pipWidth - inset) +
            if (swapped) emptyList()
            else
                picture.floatingBounds.values
                    .filter { it.second }
                    .flatMap {
                        // Candidates sit beside each avoided area, 22 dp away horizontally and one
                        // inset away vertically.
                        listOf(it.first.left - pipWidth - 22 * density, it.first.right + 22 * density)
                    }
    val verticals =
        listOf(preferredY, base.top + inset, base.bottom - pipHeight - inset) +
            if (swapped) emptyList()
            else
                picture.floatingBounds.values
                    .filter { it.second }
                    .flatMap { listOf(it.first.top - pipHeight - inset, it.first.bottom + inset) }
    val horizontalCandidates = horizontals
        .map { it.coerceIn(minX.toFloat(), maxX.toFloat()) }
        .distinct()
    val verticalCandidates = verticals
        .map { it.coerceIn(minY.toFloat(), maxY.toFloat()) }
        .distinct()
    val controlAreas =
        if (swapped) emptyList()
        else picture.floatingBounds.values.filter { it.second }.map { it.first }
    var bestPosition = Offset(preferredX, preferredY)
    var bestScore = Float.POSITIVE_INFINITY
    var bestOverlap = Float.POSITIVE_INFINITY
    horizontalCandidates.forEach { x ->
        verticalCandidates.forEach { y ->
            val extraLeft = if (left) 22 * density else 0f
            val extraRight = if (left) 0f else 22 * density
            val pipArea = Rect(
                max(base.left, x - extraLeft),
                y,
                min(base.right, x + pipWidth + extraRight),
                y + pipHeight,
            )
            // Overlap is summed in Double and only counts the areas whose flag is true. Rectangles
            // that do not intersect give negative extents, which are clamped to zero.
            val overlap = controlAreas.fold(0.0) { total, area ->
                val common = pipArea.intersect(area)
                total + (
                    (common.right - common.left).coerceAtLeast(0f) *
                        (common.bottom - common.top).coerceAtLeast(0f)
                    ).toDouble()
            }.toFloat()
            val distance = hypot(x - preferredX, y - preferredY)
            // Any overlap with controls outweighs distance from the preferred position.
            val score = overlap * 10_000f + distance
            // Strict < keeps the earliest candidate on a tie, and preferredX and preferredY come
            // first in their lists, so the preferred spot wins ties.
            if (score < bestScore) {
                bestScore = score
                bestOverlap = overlap
                bestPosition = Offset(x, y)
            }
        }
    }
    return copy(
        x = bestPosition.x.roundToInt(),
        y = bestPosition.y.roundToInt(),
        thumbW = pipWidth,
        thumbH = pipHeight,
        fits = bestOverlap <= 0.5f,
    )
}
