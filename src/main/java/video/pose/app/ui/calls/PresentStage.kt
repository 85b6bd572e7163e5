/*
 * Lays out a presentation stage with a draggable cluster of camera views over it, plus the
 * controls that swap the cameras onto the whole stage, collapse them to an edge tab and bring them
 * back. PresentStage holds the swap, corner, drag and fade state and passes it into a custom
 * Layout whose children are all measured to the full stage. Only the second child, the camera
 * layer, is offset: it moves by the animated cluster position, scaled down as the swap animation
 * completes. StripControl draws both the edge tab and the expand chip. PresentGeometry.floating
 * picks a thumbnail size and spot inside the presentation area by scoring candidate positions
 * against control rectangles read from PresentPicture.
 */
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
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.Constraints

/**
 * Draws one full-size clickable surface holding either the round camera chip (expand true) or a
 * small chevron tab (expand false). The whole surface takes the click and carries the label,
 * camera count and speaking state for accessibility, not only the visible chip.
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
    // Start-side corners put the chip or tab against the left edge and point the chevron left;
    // end-side corners mirror that.
    val left = corner == Corner.TOP_START || corner == Corner.BOTTOM_START
    // The tab starts hidden when created expanded and fades in to full opacity
    // whenever expand changes.
    val tabAlpha = remember { Animatable(if (expand) 0f else 1f) }
    LaunchedEffect(expand) { tabAlpha.animateTo(1f, tween(200)) }
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = tabAlpha.value }
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = label
                stateDescription = "$count"
                selected = speaking
            },
        contentAlignment =
            when {
                // Expanded chips always hug their corner's side, while the collapsed tab is
                // centred unless edgeAligned is set. For example, TOP_END with expand false and
                // edgeAligned true gives CenterEnd, and with edgeAligned false gives Center.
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
                Icon(
                    Icons.Rounded.Videocam,
                    contentDescription = null,
                    Modifier.size(22.dp),
                    tint = Pose.onVideo,
                )
                // Speaking dot in the chip's bottom-end corner; its border uses the chip's own
                // background colour, and its test tag follows the speaking flag.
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

/**
 * Returns a copy of this geometry with the floating thumbnail's size, position and fits flag
 * chosen for the current picture. Floating bounds flagged false are treated as content to size
 * around, and those flagged true as controls the thumbnail should avoid. When swapped, the whole
 * stage is the area and the controls are ignored.
 */
fun PresentGeometry.floating(
    picture: PresentPicture,
    density: Float,
    swapped: Boolean,
): PresentGeometry {
    // Stages under 600dp wide get an 8dp margin and wider ones 12dp; for example, width 1080 at
    // density 3 is 360dp, so the inset is 24px.
    val compact = width / density < 600f
    val inset = (if (compact) 8 else 12) * density
    // Swapped placement uses the whole stage; otherwise it uses the presentation's reported area,
    // falling back to the whole stage while none is known.
    val base = if (swapped) Rect(0f, 0f, width.toFloat(), height.toFloat())
    else picture.area ?: Rect(0f, 0f, width.toFloat(), height.toFloat())
    val areaWidth = base.right - base.left
    val areaHeight = base.bottom - base.top
    val left = corner == Corner.TOP_START || corner == Corner.BOTTOM_START
    val top = corner == Corner.TOP_START || corner == Corner.TOP_END
    // Entries flagged false are merged into one bounding box; with none, the picture's own bounds
    // are used as the content rectangle.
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
    // Landscape here means the content leaves more free height than free width inside the area. A
    // 1000x2000 area with 1000x500 content leaves 1500 spare rows and no spare columns, so it
    // counts as landscape. With no content rectangle this is false.
    val landscape = contentSize?.let {
        areaHeight - (it.bottom - it.top) > areaWidth - (it.right - it.left)
    } ?: false
    // For landscape, unswapped content, a portrait thumbnail is turned on its side by exchanging
    // its width and height.
    val preferredWidth = if (landscape && !swapped && thumbW < thumbH) thumbH else thumbW
    val preferredHeight = if (landscape && !swapped && thumbW < thumbH) thumbW else thumbH
    // Free space above and below the content is measured only for non-landscape, unswapped
    // layouts; otherwise both clearances stay zero.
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
    // A band of at least 30% of the area height above or below the content is treated as room for
    // the thumbnail. The thumbnail is then sized to fill that band instead of using its preferred
    // size.
    val annotationBands = annotationHeight >= areaHeight * 0.30f
    val annotationWidth: Int
    val annotationHeightPx: Int
    if (annotationBands) {
        // The band size keeps the thumbnail's aspect ratio. With a 160x90 thumbnail (ratio about
        // 1.78), a 400px band and a 24px inset, height is 352 and width 626. If the area is only
        // 548 wide, width caps at 500 and height drops to min(352, 281) = 281.
        val thumbnailRatio = thumbW.toFloat() / thumbH.coerceAtLeast(1)
        val requestedHeight = (annotationHeight - inset * 2).roundToInt().coerceAtLeast(1)
        val requestedWidth = (requestedHeight * thumbnailRatio).roundToInt()
            .coerceAtMost((areaWidth - inset * 2).roundToInt())
            .coerceAtLeast(1)
        annotationWidth = requestedWidth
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
            // Swapped, the camera view gets a 16:9 frame whose short side is the larger of 120dp
            // and 30% of the stage's shorter side. The frame stands upright for portrait content
            // or when there is no content rectangle. For example, a 1000x2000 stage at density 2
            // gives a short side of max(240, 300) = 300 and a long side of 533.
            swapped -> {
                val portrait = contentSize?.let { it.bottom - it.top > it.right - it.left } ?: true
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
    // Whatever size was chosen is clamped to at least 1px and at most the area's own size.
    val pipWidth = targetWidth
        .coerceIn(1, (areaWidth).roundToInt().coerceAtLeast(1))
    val pipHeight = targetHeight
        .coerceIn(1, (areaHeight).roundToInt().coerceAtLeast(1))
    // minX..maxX and minY..maxY are the origins that keep the thumbnail inside both the area and
    // the stage; each maximum is held at or above its minimum.
    val minX = base.left.roundToInt().coerceIn(0, width - pipWidth)
    val maxX = (base.right.roundToInt() - pipWidth).coerceIn(minX, width - pipWidth)
    val minY = base.top.roundToInt().coerceIn(0, height - pipHeight)
    val maxY = (base.bottom.roundToInt() - pipHeight).coerceIn(minY, height - pipHeight)
    // The preferred horizontal spot sits one inset inside the corner's side of the area.
    val preferredX = (if (left) base.left + inset else base.right - pipWidth - inset)
        .coerceIn(minX.toFloat(), maxX.toFloat())
    // With an annotation band, the thumbnail goes into the taller of the two bands; otherwise the
    // corner decides top or bottom.
    val band = if (annotationBands) topClearance > bottomClearance else top
    val preferredY =
        (
            if (band)
                base.top + inset + if (!left && !swapped && !annotationBands) 56 * density else 0f
            else base.bottom - pipHeight - inset
            )
            .coerceIn(minY.toFloat(), maxY.toFloat())
    // Candidate x values are the preferred spot, both inset edges, and positions beside each
    // control rectangle (flag true) with a 22dp gap. Candidate y values likewise use each
    // control's top and bottom plus one inset. Swapped layouts try only the three base positions.
    val horizontals =
        listOf(preferredX, base.left + inset, base.right - pipWidth - inset) +
            if (swapped) emptyList()
            else
                picture.floatingBounds.values
                    .filter { it.second }
                    .flatMap {
                        listOf(it.first.left - pipWidth - 22 * density, it.first.right + 22 * density)
                    }
    val verticals =
        listOf(preferredY, base.top + inset, base.bottom - pipHeight - inset) +
            if (swapped) emptyList()
            else
                picture.floatingBounds.values
                    .filter { it.second }
                    .flatMap { listOf(it.first.top - pipHeight - inset, it.first.bottom + inset) }
    // Clamping can make candidates coincide, so duplicates are dropped before the grid of every x
    // against every y is scored.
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
            // Overlap is the summed intersection area in px²; the coercions turn the negative
            // width or height of a non-overlapping intersection into zero.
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
            // The strict comparison keeps the earliest candidate on ties. The first one tried is
            // the clamped preferred spot, so if it has no overlap it wins at distance zero.
            if (score < bestScore) {
                bestScore = score
                bestOverlap = overlap
                bestPosition = Offset(x, y)
            }
        }
    }
    // fits becomes false when even the best spot covers more than half a square pixel of controls.
    return copy(
        x = bestPosition.x.roundToInt(),
        y = bestPosition.y.roundToInt(),
        thumbW = pipWidth,
        thumbH = pipHeight,
        fits = bestOverlap <= 0.5f,
    )
}

/**
 * Side of the expand chip in dp, used to snap the chip to a stage side after a drag.
 */
private const val PRESENT_CHIP_DP = 48

/**
 * Null unless a stage provides one; PresentStage passes its own freeze object to the camera
 * content through this.
 */
val LocalPresentFreeze = compositionLocalOf<PresentFreeze?> { null }

/**
 * Corner the camera content and camera controls read; BOTTOM_END when no stage provides one.
 */
val LocalPresentCameraCorner = compositionLocalOf { Corner.BOTTOM_END }

/**
 * Read by PresentStage, which clears the host's occupied region when it leaves; null means there
 * is no host to clear.
 */
val LocalPresentStripHost = compositionLocalOf<PresentStripHost?> { null }

/**
 * Composes the stage and owns the camera cluster's state: whether the cameras are swapped onto the
 * whole stage, which corner they sit in, and the drags of the cluster and of the expand chip. The
 * collapsed flag belongs to the caller; this composable only requests changes through onCollapsed
 * and reports swap, visibility and corner changes through the other callbacks.
 */
@Composable
fun PresentStage(
    presentationKey: String,
    hasCameras: Boolean,
    modifier: Modifier = Modifier,
    cameraCount: Int = 1,
    onSwapped: (Boolean) -> Unit = {},
    onClusterVisible: (Boolean) -> Unit = {},
    collapsed: Boolean = false,
    onCollapsed: (Boolean) -> Unit = {},
    totalCameras: Int = cameraCount,
    speaking: Boolean = false,
    savedCorner: String? = null,
    onCorner: (String) -> Unit = {},
    presentation: @Composable (Modifier) -> Unit,
    cameraControls: @Composable (Modifier, Boolean) -> Unit = { _, _ -> },
    cameras: @Composable (Modifier, Boolean) -> Unit,
) {
    // Freeze, swap flag and picture are rebuilt for each presentationKey, so a new presentation
    // starts unswapped with fresh picture state, while the local corner survives key changes.
    val freeze = remember(presentationKey) { PresentFreeze() }
    val swapped = rememberSaveable(presentationKey) { mutableStateOf(false) }
    val localCorner = rememberSaveable { mutableStateOf(Corner.BOTTOM_END.name) }
    // A corner saved by the caller takes precedence over the local one; setCorner writes both, so
    // the choice persists even if the caller ignores onCorner.
    val corner = Corner.parse(savedCorner ?: localCorner.value)
    val setCorner = { given: Corner ->
        localCorner.value = given.name
        onCorner(given.name)
    }
    // Stays null until the first measure pass, which keeps the expand chip hidden until geometry
    // is known.
    var tabPosition by remember { mutableStateOf<Offset?>(null) }
    var drag by remember { mutableStateOf<Offset?>(null) }
    // Resets whenever the presentation or the collapsed flag changes, so the next chip drag starts
    // from tabPosition again.
    var chipPos by remember(presentationKey, collapsed) { mutableStateOf<Offset?>(null) }
    var chipDrag by remember { mutableStateOf<Offset?>(null) }
    // A 1x1 placeholder that the first measure pass replaces.
    var geometry by remember { mutableStateOf(PresentGeometry.of(1, 1, 1f, Corner.TOP_END, 1, false)) }
    val picture = remember(presentationKey) { PresentPicture() }
    val density = LocalDensity.current.density
    val swapLabel = if (swapped.value) {
        t("Back to the presentation", "\u8fd4\u56de\u5c55\u793a")
    } else {
        t("Show cameras on stage", "\u663e\u793a\u6444\u50cf\u5934\u5230\u821e\u53f0")
    }
    // The cluster glides to each new geometry position on a spring instead of jumping.
    val animatedX by animateFloatAsState(
        targetValue = geometry.x.toFloat(),
        animationSpec = spring(stiffness = 500f),
        label = "cluster-x",
    )
    val animatedY by animateFloatAsState(
        targetValue = geometry.y.toFloat(),
        animationSpec = spring(stiffness = 500f),
        label = "cluster-y",
    )
    val velocity = remember { VelocityTracker() }
    var lastDelta by remember { mutableStateOf(Offset.Zero) }
    // Cameras show only when there are some, the caller has not collapsed them and the geometry
    // says they fit; a swap request takes effect only while they show.
    val showCameras = hasCameras && !collapsed && geometry.fits
    val actualSwap = swapped.value && showCameras
    // The collapse tab measures its edge distance against this area, which is the whole stage
    // while swapped.
    val placementArea = if (actualSwap) {
        Rect(0f, 0f, geometry.width.toFloat(), geometry.height.toFloat())
    } else {
        picture.area
    }
    // Moves from 0 when unswapped to 1 when swapped over 300ms. The layout multiplies the cluster
    // offset by one minus this value, sliding the camera layer to the stage origin during a swap.
    val swapFraction by animateFloatAsState(if (actualSwap) 1f else 0f, tween(300), label = "present-swap")
    val appearance = remember(presentationKey) { Animatable(0f) }
    var fromEdge by remember { mutableStateOf(false) }
    var previousCollapsed by remember { mutableStateOf(collapsed) }
    // Fades the camera layer in or out over 200ms. fromEdge is true only during a fade-in that
    // follows a collapsed state, and previousCollapsed is updated after each fade finishes.
    LaunchedEffect(showCameras, appearance) {
        if (showCameras) {
            fromEdge = previousCollapsed
            appearance.animateTo(1f, tween(200))
            fromEdge = false
        } else {
            appearance.animateTo(0f, tween(200))
        }
        previousCollapsed = collapsed
    }
    // Keeps the camera content composed while it fades out, so it is not dropped at full opacity.
    val retainCameraLayer = hasCameras && (showCameras || appearance.value > 0f)
    LaunchedEffect(actualSwap) { onSwapped(actualSwap) }
    LaunchedEffect(showCameras) { onClusterVisible(showCameras) }
    // Collapsing or losing all cameras cancels the swap, so the cameras never come back already
    // swapped.
    LaunchedEffect(hasCameras, collapsed) {
        if (!hasCameras || collapsed) swapped.value = false
    }
    // Toggles against the effective swap rather than the raw flag, so a tap always flips what is
    // on screen.
    val toggle = { swapped.value = !actualSwap }
    val stripHost = LocalPresentStripHost.current
    DisposableEffect(stripHost) {
        // Clears the region this stage reported to the strip host when it leaves or the host
        // changes.
        onDispose { stripHost?.occupied = null }
    }
    // Every child is measured to the full stage and stacked in this order, with later children
    // drawn above earlier ones. Placement relies on the cameras Box staying at index 1.
    Layout(
        content = {
            Box(
                Modifier
                    .testTag("present-picture")
                    .clipToBounds()
                    .onGloballyPositioned { picture.page(it) }
                    .then(if (actualSwap) Modifier.clearAndSetSemantics { } else Modifier),
            ) {
                // While swapped, the presentation is hidden from accessibility, and
                // LocalPresentPictureOnly passes it actualSwap.
                CompositionLocalProvider(
                    LocalPresentPicture provides picture,
                    LocalPresentPictureOnly provides actualSwap,
                ) {
                    presentation(Modifier.fillMaxSize())
                }
            }
            Box(
                Modifier
                    .testTag("present-cameras")
                    .graphicsLayer { alpha = appearance.value },
            ) {
                // The camera content receives this stage's corner and freeze object, plus whether
                // it is swapped.
                if (retainCameraLayer) {
                    CompositionLocalProvider(
                        LocalPresentCameraCorner provides corner,
                        LocalPresentFreeze provides freeze,
                    ) {
                        cameras(Modifier.fillMaxSize(), actualSwap)
                    }
                }
            }
            Box(
                Modifier
                    .testTag("present-swap")
                    .then(
                        if (!showCameras) {
                            // With the cameras hidden, the swap layer drops its semantics and both
                            // gesture handlers.
                            Modifier.clearAndSetSemantics { }
                        } else {
                            Modifier
                                .semantics {
                                    contentDescription = swapLabel
                                    role = Role.Button
                                    onClick { toggle(); true }
                                }
                                .pointerInput(presentationKey, actualSwap) {
                                    // Both handlers restart when the presentation or the effective
                                    // swap changes, so their lambdas see the current actualSwap.
                                    detectTapGestures(onTap = { toggle() })
                                }
                                .pointerInput(presentationKey, actualSwap) {
                                    // Dragging moves the cluster. Drag start seeds the position
                                    // from the current geometry origin and resets the velocity
                                    // tracker; each move adds its delta and records the position
                                    // for velocity.
                                    detectDragGestures(
                                        onDragStart = {
                                            velocity.resetTracking()
                                            drag = Offset(geometry.x.toFloat(), geometry.y.toFloat())
                                        },
                                        onDragEnd = {
                                            drag?.let { end ->
                                                val area = if (actualSwap) {
                                                    Rect(0f, 0f, geometry.width.toFloat(), geometry.height.toFloat())
                                                } else {
                                                    picture.area ?: Rect(0f, 0f, geometry.width.toFloat(), geometry.height.toFloat())
                                                }
                                                // The corner is chosen from the thumbnail's centre
                                                // relative to the area. With thumbW 200, a drag
                                                // ending at x 50 and area.left 0, the x passed is
                                                // 150.
                                                setCorner(
                                                    Corner.nearest(
                                                        end.x + geometry.thumbW / 2f - area.left,
                                                        end.y + geometry.thumbH / 2f - area.top,
                                                        area.width,
                                                        area.height,
                                                    ),
                                                )
                                                // A fling past either side edge collapses the strip.
                                                if (end.x < 24 * density && velocity.calculateVelocity().x < 0f ||
                                                    end.x + geometry.thumbW > geometry.width - 24 * density &&
                                                    velocity.calculateVelocity().x > 0f
                                                ) {
                                                    // The order is freeze, then clear the swap, then ask
                                                    // the caller to collapse; the collapse tab below
                                                    // follows the same order.
                                                    freeze.freeze()
                                                    swapped.value = false
                                                    onCollapsed(true)
                                                }
                                            }
                                            drag = null
                                        },
                                        onDragCancel = { drag = null },
                                    ) { change, delta ->
                                        change.consume()
                                        // Falls back to the geometry origin if a move arrives
                                        // without a started drag.
                                        val next = (drag ?: Offset(geometry.x.toFloat(), geometry.y.toFloat())) + delta
                                        drag = next
                                        lastDelta = delta
                                        velocity.addPosition(change.uptimeMillis, next)
                                    }
                                }
                        },
                    ),
            )
            Box(Modifier.testTag("present-collapse")) {
                if (showCameras) {
                    // The tab hugs the edge when the cluster lies within 22dp of the placement
                    // area's side on its corner's side. At density 2 with area.left 0, a
                    // start-corner cluster counts as at the edge when x is below 44.
                    val atEdge = if (corner == Corner.TOP_START || corner == Corner.BOTTOM_START) {
                        geometry.x < (placementArea?.left ?: 0f) + 22 * density
                    } else {
                        geometry.x + geometry.thumbW > (placementArea?.right ?: geometry.width.toFloat()) - 22 * density
                    }
                    StripControl(false, corner, totalCameras, speaking, atEdge) {
                        freeze.freeze(); swapped.value = false; onCollapsed(true)
                    }
                }
            }
            Box(Modifier.testTag("present-expand")) {
                // The expand chip appears when cameras exist but are collapsed or do not fit, and
                // only once the first measure has set tabPosition.
                if (hasCameras && (collapsed || !geometry.fits) && tabPosition != null) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .pointerInput(Unit) {
                                detectDragGestures(
                                    onDragStart = { chipDrag = chipPos ?: tabPosition },
                                    onDragEnd = {
                                        chipDrag?.let { end ->
                                            // The chip snaps to the nearest side and keeps its height.
                                            val chip = PRESENT_CHIP_DP * density
                                            // The chip snaps to whichever side its centre is
                                            // nearer and keeps its own y clamped to the stage. At
                                            // width 1080 and density 3 the chip is 144px, so a
                                            // drag ending at x 500 puts the centre at 572, past
                                            // 540. That gives x = 1080 - 144 - 12 = 924, and the
                                            // corner becomes an END one.
                                            val right = end.x + chip / 2 > geometry.width / 2f
                                            val bottom = end.y + chip / 2 > geometry.height / 2f
                                            val x = if (right) geometry.width - chip - 4 * density else 4 * density
                                            val y = end.y.coerceIn(0f, (geometry.height - chip).coerceAtLeast(0f))
                                            chipPos = Offset(x, y)
                                            setCorner(
                                                if (bottom) {
                                                    if (right) Corner.BOTTOM_END else Corner.BOTTOM_START
                                                } else {
                                                    if (right) Corner.TOP_END else Corner.TOP_START
                                                },
                                            )
                                        }
                                        chipDrag = null
                                    },
                                    onDragCancel = { chipDrag = null },
                                ) { change, delta ->
                                    change.consume()
                                    // Starts from Offset.Zero if neither chipPos nor tabPosition
                                    // was set.
                                    chipDrag = (chipDrag ?: Offset.Zero) + delta
                                }
                            },
                    ) {
                        // Expanding also clears any swap before asking the caller to uncollapse.
                        StripControl(true, corner, totalCameras, speaking) { swapped.value = false; onCollapsed(false) }
                    }
                }
            }
            Box {
                if (showCameras) {
                    // Camera controls are composed only while the cameras show, and they read the
                    // same corner as the camera content.
                    CompositionLocalProvider(LocalPresentCameraCorner provides corner) {
                        cameraControls(Modifier.fillMaxSize(), actualSwap)
                    }
                }
            }
            val videoChip = Pose.videoChip
            val videoChipEdge = Pose.videoChipEdge
            Canvas(Modifier) {
                // While swapped, a 4dp bar across the top shows picture.progress, with the track
                // in the chip colour and the filled part in the edge colour. Progress 0.25 on a
                // 1000px stage fills 250px.
                val progress = picture.progress
                if (progress != null && actualSwap) {
                    val bar = 4 * density
                    drawRect(videoChip, size = Size(size.width, bar))
                    drawRect(videoChipEdge, size = Size(size.width * progress, bar))
                }
            }
            // Ghost of the strip while a drag heads out past a side edge.
            Box(
                Modifier
                    .graphicsLayer { alpha = 0.35f }
                    .clearAndSetSemantics { },
            ) {
                // Uses the last move delta instead of tracked velocity. A drag within 24dp of a
                // side that is still moving outward shows a faint expanded chip in that side's
                // bottom corner.
                val ghost = drag
                if (ghost != null &&
                    (ghost.x < 24 * density && lastDelta.x < 0f ||
                        ghost.x + geometry.thumbW > geometry.width - 24 * density && lastDelta.x > 0f)
                ) {
                    StripControl(
                        true,
                        if (lastDelta.x < 0f) Corner.BOTTOM_START else Corner.BOTTOM_END,
                        totalCameras,
                        speaking,
                    ) {}
                }
            }
        },
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .background(Pose.black),
    ) { measurables, constraints ->
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        // Geometry is recomputed in every measure pass from the constraints, corner, camera count
        // and swap. Only a real change replaces it, and that change also moves tabPosition to the
        // new cluster origin.
        val measured = PresentGeometry.of(width, height, density, corner, totalCameras, actualSwap)
        if (measured != geometry) {
            geometry = measured
            tabPosition = Offset(measured.x.toFloat(), measured.y.toFloat())
        }
        // Every child gets exactly the stage size, so its position comes only from place().
        val full = Constraints.fixed(width, height)
        val placeables = measurables.map { it.measure(full) }
        // The camera layer is offset by the animated cluster position times one minus
        // swapFraction. Fully swapped it sits at 0,0, and halfway through a swap from x 400 it is
        // at 200.
        val rest = 1f - swapFraction
        layout(width, height) {
            placeables.forEachIndexed { index, placeable ->
                if (index == 1 && retainCameraLayer) {
                    placeable.place((animatedX * rest).roundToInt(), (animatedY * rest).roundToInt())
                } else {
                    placeable.place(0, 0)
                }
            }
        }
    }
}
