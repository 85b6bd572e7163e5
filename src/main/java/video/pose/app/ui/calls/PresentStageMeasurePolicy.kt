/*
 * Measures and places a presentation stage with eight children read by fixed index: the
 * presentation, a camera layer, a touch area, a collapse handle, an expand chip, camera buttons, a
 * swap progress bar and a drag ghost. Each measure pass rebuilds the floating thumbnail geometry
 * from the stage size and writes it to shared state. It does the same for the tab position, and it
 * publishes the thumbnail's occupied rectangle to the picture and the optional strip host.
 * Placement then reads the swap fraction to cross-animate the camera and the presentation between
 * the thumbnail box and the full stage. It stacks the children with z-indices from 0 to 4.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Of the state parameters, geometryDelegate and tabPositionDelegate are written during measure,
 * and the others are only read. Compose observes reads made inside measure or the placement block,
 * so a change to any of them reruns that pass.
 */
internal class PresentStageMeasurePolicy(
    private val density: Float,
    private val corner: Corner,
    private val actualSwap: Boolean,
    private val totalCameras: Int,
    private val showCameras: Boolean,
    private val picture: PresentPicture,
    private val stripHost: PresentStripHost?,
    private val geometryDelegate: MutableState<PresentGeometry>,
    private val dragDelegate: MutableState<Offset?>,
    private val animatedXDelegate: State<Float>,
    private val animatedYDelegate: State<Float>,
    private val tabPositionDelegate: MutableState<Offset?>,
    private val retainCameraLayer: Boolean,
    private val hasCameras: Boolean,
    private val collapsed: Boolean,
    private val swapFractionDelegate: State<Float>,
    private val lastDeltaDelegate: MutableState<Offset>,
    private val chipDragDelegate: MutableState<Offset?>,
    private val chipPosDelegate: MutableState<Offset?>,
) : MeasurePolicy {
        /**
         * The caller must supply at least eight measurables in the order used below, or the
         * indexed access throws.
         */
        override fun MeasureScope.measure(
            measurables: List<Measurable>,
            constraints: Constraints,
        ): MeasureResult {
            // A floor of one pixel keeps the later divisions by stageWidth and stageHeight away
            // from zero.
            val stageWidth = constraints.maxWidth.coerceAtLeast(1)
            val stageHeight = constraints.maxHeight.coerceAtLeast(1)
            // The handle is 44 dp, but never wider than a third of the stage. At density 2 on a
            // 240 px stage, 88 px is capped to 80 px.
            val handleHeight =
                (44 * density).roundToInt().coerceAtLeast(1).coerceAtMost((stageWidth / 3).coerceAtLeast(1))
            // The geometry is stored as floating() returns it, before the drag or animated
            // position below is applied.
            geometryDelegate.value =
                PresentGeometry.of(
                        stageWidth,
                        stageHeight,
                        density,
                        corner,
                        // A swap lays out a single camera.
                        if (actualSwap) 1 else totalCameras,
                        showCameras,
                    ).floating(
                    picture,
                    density,
                    actualSwap,
                )
            // An active drag wins over the animated resting position.
            val floatingPosition =
                dragDelegate.value ?: Offset(animatedXDelegate.value, animatedYDelegate.value)
            // Both coordinates are clamped so the thumbnail stays inside the stage. With a 1080 px
            // stage, a 300 px thumbnail and a drag at x 900, x becomes 780; a thumbnail wider than
            // the stage pins x to 0.
            val layoutGeometry = geometryDelegate.value.let { geometry ->
                geometry.copy(
                    x = floatingPosition.x.roundToInt().coerceIn(
                        0,
                        (stageWidth - geometry.thumbW).coerceAtLeast(0),
                    ),
                    y = floatingPosition.y.roundToInt().coerceIn(
                        0,
                        (stageHeight - geometry.thumbH).coerceAtLeast(0),
                    ),
                )
            }
            // A swap uses the whole stage; otherwise the picture's area is used when present.
            val area =
                if (actualSwap) {
                    Rect(0f, 0f, stageWidth.toFloat(), stageHeight.toFloat())
                } else {
                    picture.area ?: Rect(0f, 0f, stageWidth.toFloat(), stageHeight.toFloat())
                }
            // The tab sits on the thumbnail's side of the area. Candidate tops are
            // the thumbnail centre, the area edges and the edges of every visible
            // floating bound; the nearest one that fits and overlaps nothing wins.
            val tabWidth = (48 * density).roundToInt()
            // Only the height is capped to the stage; the width is not.
            val tabHeight = (48 * density).roundToInt().coerceAtMost(stageHeight)
            val onStart = corner == Corner.TOP_START || corner == Corner.BOTTOM_START
            // The tab sits 4 dp inside the area edge on the corner's side, clamped to the stage.
            // At density 3 with the area's right edge at 1000 and a 144 px tab, x is 1000 − 144 −
            // 12 = 844.
            val baseTabX = run {
                val stageEdge = if (onStart) {
                    area.left + 4f * density
                } else {
                    area.right - tabWidth - 4f * density
                }
                stageEdge.coerceIn(0f, (stageWidth - tabWidth).coerceAtLeast(0).toFloat())
            }
            // This top centres the tab vertically on the thumbnail.
            val baseTabY = layoutGeometry.y + layoutGeometry.thumbH / 2f - tabHeight / 2f
            // Each floatingBounds value is a pair of a rect and a visibility flag. Each visible
            // rect adds two candidates: just above it and just below it.
            val tabY = listOf(
                baseTabY,
                area.top + 8f * density,
                area.bottom - tabHeight - 8f * density,
            ) + picture.floatingBounds.values.filter { it.second }.flatMap {
                listOf(it.first.top - tabHeight, it.first.bottom)
            }
            val tabInset = 8f * density
            // Candidates outside the inset area are dropped, and the rest are tried nearest-first
            // to baseTabY. With baseTabY 500 and candidates 500 and 620, 500 is tried first, and
            // it is rejected if its rect overlaps a visible bound. The result is null when no
            // candidate fits.
            val tabTop =
                tabY.asSequence()
                    .filter {
                        it >= area.top + tabInset &&
                            it + tabHeight <= area.bottom - tabInset
                    }
                    .sortedBy { abs(it - baseTabY) }
                    .firstOrNull { top ->
                        val candidate = Rect(
                            baseTabX,
                            top,
                            baseTabX + tabWidth,
                            top + tabHeight,
                        )
                        picture.floatingBounds.values.none { (bounds, visible) ->
                            visible && candidate.overlaps(bounds)
                        }
                    }
            // A null tab position leaves the expand chip without a fallback position below.
            tabPositionDelegate.value = tabTop?.let { Offset(baseTabX, it) }
            // The thumbnail and its controls are placed only when cameras are shown and the
            // geometry fits.
            val pipPlacedForCurrentLayout =
                showCameras && layoutGeometry.fits

            val occupied =
                if (pipPlacedForCurrentLayout) {
                    Rect(
                        layoutGeometry.x.toFloat(),
                        layoutGeometry.y.toFloat(),
                        (layoutGeometry.x + layoutGeometry.thumbW).toFloat(),
                        (layoutGeometry.y + layoutGeometry.thumbH).toFloat(),
                    )
                } else {
                    null
                }
            // The picture and the strip host receive the same rectangle, or null when no thumbnail
            // is placed.
            picture.occupied = occupied
            stripHost?.occupied = occupied
            stripHost?.stageWidth = stageWidth.toFloat()
            stripHost?.stageHeight = stageHeight.toFloat()
            // Unlike area above, the non-swap value here stays null when the picture has no area.
            stripHost?.area =
                if (actualSwap) {
                    Rect(0f, 0f, stageWidth.toFloat(), stageHeight.toFloat())
                } else {
                    picture.area
                }

            val presentation = measurables[0].measure(
                Constraints.fixed(stageWidth, layoutGeometry.mainH),
            )
            // In a swap the camera is measured at full stage width and main height; otherwise it
            // is measured at thumbnail size.
            val instantCamera = measurables[1].measure(
                Constraints.fixed(
                    width = if (actualSwap) stageWidth else layoutGeometry.thumbW,
                    height = if (actualSwap) layoutGeometry.mainH else layoutGeometry.thumbH,
                ),
            )
            val touchArea = measurables[2].measure(
                Constraints.fixed(layoutGeometry.thumbW, layoutGeometry.thumbH),
            )
            // The handle is square unless the stage is shorter than it.
            val collapseControl = measurables[3].measure(
                Constraints.fixed(handleHeight, minOf(handleHeight, stageHeight)),
            )
            // The chip is 48 dp, capped to the smaller stage dimension, so the clamps below always
            // have a non-negative range.
            val chipSize = (48 * density).roundToInt().coerceAtMost(minOf(stageWidth, stageHeight))
            val expandControl = measurables[4].measure(Constraints.fixed(chipSize, chipSize))
            val cameraButtons = measurables[5].measure(
                Constraints.fixed(
                    width = if (actualSwap) stageWidth else layoutGeometry.thumbW,
                    height = if (actualSwap) stageHeight else layoutGeometry.thumbH,
                ),
            )
            // The bar spans the thumbnail width and is 2 dp tall, with a minimum of one pixel.
            val swapProgress = measurables[6].measure(
                Constraints.fixed(layoutGeometry.thumbW, (2 * density).roundToInt().coerceAtLeast(1)),
            )
            val ghost = measurables[7].measure(Constraints.fixed(chipSize, chipSize))

            return layout(stageWidth, stageHeight) {
                // This geometry is the non-swapped thumbnail for all cameras. It is the fixed
                // endpoint the camera animates from, independent of any drag.
                val targetGeometry =
                    PresentGeometry.of(
                            stageWidth,
                            stageHeight,
                            density,
                            corner,
                            totalCameras,
                            showCameras,
                        ).floating(
                        picture,
                        density,
                        false,
                    )
                // When this condition is false, the camera layer is measured but never placed.
                if (retainCameraLayer && layoutGeometry.fits) {
                    // The camera moves and scales between its thumbnail and the full stage
                    // as the swap fraction goes from zero to one.
                    val progress = swapFractionDelegate.value
                    // The position slides from the thumbnail's origin to (0, 0) as progress goes
                    // from 0 to 1.
                    instantCamera.placeWithLayer(
                        (targetGeometry.x * (1f - progress)).roundToInt(),
                        (targetGeometry.y * (1f - progress)).roundToInt(),
                        zIndex = 1f,
                    ) {
                        transformOrigin = TransformOrigin(0f, 0f)
                        // Both branches reach full stage size at progress 1. A swapped camera is
                        // measured at stage size, so its scale starts at thumbW / stageWidth. An
                        // unswapped one is measured at thumbnail size, so its scale ends at
                        // stageWidth / thumbW. With a 300 px thumbnail on a 1200 px stage, the
                        // unswapped scale at progress 0.5 is 1 + 3 × 0.5 = 2.5.
                        scaleX =
                            if (actualSwap) {
                                val start = targetGeometry.thumbW.toFloat() / stageWidth
                                start + (1f - start) * progress
                            } else {
                                1f + (stageWidth.toFloat() / targetGeometry.thumbW - 1f) * progress
                            }
                        scaleY =
                            if (actualSwap) {
                                val start = targetGeometry.thumbH.toFloat() / stageHeight
                                start + (1f - start) * progress
                            } else {
                                1f + (stageHeight.toFloat() / targetGeometry.thumbH - 1f) * progress
                            }
                        // Only the resting, unswapped camera is shifted from the target geometry
                        // to the dragged or clamped layout position.
                        if (!actualSwap && progress == 0f) {
                            translationX = (layoutGeometry.x - targetGeometry.x).toFloat()
                            translationY = (layoutGeometry.y - targetGeometry.y).toFloat()
                        }
                    }
                }
                if (actualSwap || swapFractionDelegate.value > 0f) {
                    // Empty picture bounds fall back to the whole measured presentation.
                    val source = picture.bounds?.takeIf { it.width > 0f && it.height > 0f }
                        ?: Rect(0f, 0f, presentation.width.toFloat(), presentation.height.toFloat())
                    // This is the thumbnail box for a single swapped camera, used as the shrink
                    // target when no swap is active yet.
                    val thumbnailGeometry =
                        PresentGeometry.of(
                                stageWidth,
                                stageHeight,
                                density,
                                corner,
                                1,
                                true,
                            ).floating(
                            picture,
                            density,
                            true,
                        )
                    val target = if (actualSwap) layoutGeometry else thumbnailGeometry
                    // The layer uses only the x, y and scale that fit() returns for the source
                    // within the target box.
                    val preview = PresentPreview.fit(
                        source,
                        target.x,
                        target.y,
                        target.thumbW,
                        target.thumbH,
                    )
                    val progress = swapFractionDelegate.value
                    // The presentation shrinks into the preview box, clipped to its
                    // source bounds with corners that round in as the swap proceeds.
                    presentation.placeWithLayer(
                        (preview.x * progress).roundToInt(),
                        (preview.y * progress).roundToInt(),
                        zIndex = 2f,
                    ) {
                        transformOrigin = TransformOrigin(0f, 0f)
                        // The scale runs from 1 at progress 0 to preview.scale at progress 1.
                        val stageScale = 1f + (preview.scale - 1f) * progress
                        scaleX = stageScale
                        scaleY = scaleX
                        clip = true
                        // The radius is divided by the layer scale so that, once scaled, it shows
                        // as 12 dp × progress. At density 2, progress 1 and scale 0.25, the radius
                        // is 96 in layer space and 24 px on screen. The floor avoids dividing by
                        // zero.
                        shape = GenericShape { _, _ ->
                            val cornerPx =
                                12 * density * progress / scaleX.coerceAtLeast(0.001f)
                            addRoundRect(RoundRect(source, CornerRadius(cornerPx, cornerPx)))
                        }
                    }
                } else {
                    // Without a swap, the presentation sits flat at the main offset, beneath every
                    // other child.
                    presentation.place(0, layoutGeometry.mainY, zIndex = 0f)
                }
                if (pipPlacedForCurrentLayout) {
                    if (actualSwap) {
                        // The bar rests on the bottom edge of the thumbnail.
                        swapProgress.place(
                            x = layoutGeometry.x,
                            y = layoutGeometry.y + layoutGeometry.thumbH - swapProgress.height,
                            zIndex = 2f,
                        )
                    }
                    if (dragDelegate.value != null) {
                        // While dragging, the ghost sits on the edge the drag is heading to.
                        val lastDelta = lastDeltaDelegate.value
                        // A zero or positive horizontal delta selects the right edge.
                        val edge =
                            if (lastDelta.x < 0f) 0 else stageWidth - chipSize
                        // The ghost is centred on the thumbnail vertically and kept inside the
                        // stage.
                        ghost.place(
                            x = edge,
                            y = (layoutGeometry.y + layoutGeometry.thumbH / 2 - ghost.height / 2)
                                .coerceIn(0, stageHeight - ghost.height),
                            zIndex = 3f,
                        )
                    }
                    touchArea.place(layoutGeometry.x, layoutGeometry.y, zIndex = 2f)
                    // In a swap, the buttons cover the whole stage from the origin.
                    cameraButtons.place(
                        x =
                            if (actualSwap) {
                                0
                            } else {
                                layoutGeometry.x
                            },
                        y =
                            if (actualSwap) {
                                0
                            } else {
                                layoutGeometry.y
                            },
                        zIndex = 4f,
                    )
                    // The handle is centred on the thumbnail's inner vertical edge, then clamped
                    // to the area and the stage. With a start corner, x 40 and an 88 px handle,
                    // the unclamped x is −4, which is raised to the area's left edge.
                    val handleX =
                        (
                            if (onStart) {
                                layoutGeometry.x
                            } else {
                                layoutGeometry.x + layoutGeometry.thumbW
                            } - handleHeight / 2
                            ).coerceIn(
                            area.left.roundToInt().coerceIn(0, stageWidth - handleHeight),
                            (area.right.roundToInt() - handleHeight)
                                .coerceIn(0, stageWidth - handleHeight),
                        )
                    // The handle is centred vertically on the thumbnail and clamped to the stage.
                    val handleY =
                        (layoutGeometry.y + (layoutGeometry.thumbH - collapseControl.height) / 2)
                            .coerceIn(0, stageHeight - collapseControl.height)
                    collapseControl.place(
                        x = handleX,
                        y = handleY,
                        zIndex = 3f,
                    )
                }
                // The chip appears when cameras exist and the thumbnail is either collapsed or
                // does not fit.
                if (hasCameras && (collapsed || !layoutGeometry.fits)) {
                    // An active chip drag wins over a stored chip position, which wins over the
                    // computed tab position. With none of them set, the chip is not placed.
                    val position =
                        chipDragDelegate.value ?: chipPosDelegate.value ?: tabPositionDelegate.value
                    if (position != null) {
                        expandControl.place(
                            x = position.x
                                .roundToInt()
                                .coerceIn(0, (stageWidth - chipSize).coerceAtLeast(0)),
                            y = position.y
                                .roundToInt()
                                .coerceIn(0, (stageHeight - chipSize).coerceAtLeast(0)),
                            zIndex = 3f,
                        )
                    }
                }
            }
        }

}
