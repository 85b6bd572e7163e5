package video.pose.app.ui.album

import kotlin.math.max
import kotlin.math.min

/**
 * The split flag and two pixel rectangles, for presentation and camera.
 */
internal data class CallLayout(
    val split: Boolean,
    val presentation: PxRect,
    val camera: PxRect,
)

/** Share of the stage the free band beside the presentation must reach before the camera gets its own region. */
internal const val SPLIT_MIN = 0.30f

/**
 * Hold a banded layout once engaged until we've fallen well below the floor — so sampling
 * hovering right at the boundary can't flicker between arrangements every frame.
 */
internal const val SPLIT_HOLD = 0.04f

internal const val PIP_SMALL = 0.30f
internal const val PIP_LARGE = 0.45f
internal const val PIP_MIN_DP = 120f
internal const val PIP_MARGIN_DP = 12f

/** The largest `aspect` (w/h) rectangle that fits wholly inside `box`, centred. */
private fun fitIn(aspect: Float, box: PxRect): PxRect {
    // s is the fitted height. For aspect 16/9 in a 1080×1920 box, s = min(607.5, 1920) = 607.5, so
    // the rectangle is 1080×607.5.
    val s = min(box.width / aspect, box.height)
    val w = aspect * s
    val h = s
    return PxRect(box.left + (box.width - w) / 2f, box.top + (box.height - h) / 2f, w, h)
}

/**
 * Compute the call stage layout.
 *
 * 1. SPLIT: give the camera its own region only when the band left beside the fitted
 *    presentation is ≥ [SPLIT_MIN] of the stage (portrait → stacked; landscape → side by side).
 * 2. Otherwise: the other feed becomes a PiP in the chosen [PipCorner], inset by a fixed `pad`.
 */
internal fun callLayout(
    stageW: Float,
    stageH: Float,
    presAspect: Float,
    camAspect: Float,
    swapped: Boolean,
    prefs: PipPrefs,
    density: Float,
    /** On-screen state of a live split (see [SPLIT_HOLD]). null → inactive. */
    heldSplit: Boolean? = null,
): CallLayout {
    // A zero, negative or NaN aspect falls back to 16:9 for the presentation and 9:16 for the
    // camera, so fitIn never divides by zero.
    val pa = if (presAspect > 0f) presAspect else 16f / 9f
    val ca = if (camAspect > 0f) camAspect else 9f / 16f
    val wholeStage = PxRect(0f, 0f, stageW, stageH)
    val big = fitIn(pa, wholeStage)
    // A square stage counts as portrait, so the band goes below the presentation.
    val portrait = stageH >= stageW
    // Example: on a 1080×1920 stage with 16:9, big.height is 607.5, so slack is 1312.5 of a 1920
    // span (0.68). That is well over SPLIT_MIN, so the layout splits.
    val slack = if (portrait) stageH - big.height else stageW - big.width
    val span = if (portrait) stageH else stageW

    // (1) SPLIT.
    if (stageW > 0f && stageH > 0f) {
        // Held: once on-screen, slack must drop below SPLIT_MIN minus SPLIT_HOLD before we
        // place a PiP; known off, it must clear SPLIT_MIN plus SPLIT_HOLD (hysteresis against
        // boundary flicker).
        val floor = when (heldSplit) {
            true -> SPLIT_MIN - SPLIT_HOLD  // still engaged unless it really fell off
            false -> SPLIT_MIN + SPLIT_HOLD // must clear the band to engage
            null -> SPLIT_MIN
        }
        // The effective floor is 0.26 when held, 0.34 when known off and 0.30 when unknown. A
        // zero-sized stage skips this block and always gets a PiP.
        if (slack >= floor * span) {
            val presRegion: PxRect
            val camRegion: PxRect
            if (portrait) {
                val bandTop = big.height
                presRegion = PxRect(0f, 0f, stageW, big.height)
                camRegion = PxRect(0f, bandTop, stageW, slack)
            } else {
                presRegion = PxRect(0f, 0f, big.width, stageH)
                camRegion = PxRect(big.width, 0f, slack, stageH)
            }
            // When swapped, the presentation is refitted into the band and the camera takes the
            // main region.
            return if (swapped) {
                CallLayout(
                    split = true,
                    presentation = fitIn(pa, camRegion),
                    camera = fitIn(ca, presRegion),
                )
            } else {
                CallLayout(
                    split = true,
                    presentation = fitIn(pa, presRegion),
                    camera = fitIn(ca, camRegion),
                )
            }
        }
    }

    // (2) PiP.
    val side = max(PIP_MIN_DP * density, min(stageW, stageH) * (if (prefs.large) PIP_LARGE else PIP_SMALL))
    val pad = PIP_MARGIN_DP * density

    fun rect(aspect: Float): PxRect {
        // Canonical framing: the feed's short edge is `side`; the other follows the feed aspect.
        var w = if (aspect >= 1f) side * aspect else side
        var h = if (aspect >= 1f) side else side / aspect
        // Never more than 60% of the stage in either direction.
        val maxFrac = 0.6f
        // fit is capped at 1, so it only shrinks. Scaling both edges by it keeps the feed aspect.
        val fit = min(1f, min(stageW * maxFrac / w, stageH * maxFrac / h))
        w *= fit; h *= fit
        // The left corners sit pad from the left edge; the right ones sit pad from the right edge.
        val left = if (prefs.corner == PipCorner.TL || prefs.corner == PipCorner.BL) pad else stageW - w - pad
        val top = if (prefs.corner == PipCorner.TL || prefs.corner == PipCorner.TR) pad else stageH - h - pad
        return PxRect(left, top, w, h)
    }

    return if (swapped) {
        // Camera fills the stage; presentation is the PiP at the chosen corner.
        CallLayout(split = false, presentation = rect(pa), camera = fitIn(ca, wholeStage))
    } else {
        // The unswapped presentation reuses the whole-stage fit computed for the split test.
        CallLayout(split = false, presentation = big, camera = rect(ca))
    }
}

/** The corner of the stage quadrant that contains (x, y). */
internal fun nearestCorner(x: Float, y: Float, w: Float, h: Float): PipCorner =
    when {
        // A point exactly on a midline falls to the right or bottom quadrant.
        y < h / 2f && x < w / 2f -> PipCorner.TL
        y < h / 2f -> PipCorner.TR
        x < w / 2f -> PipCorner.BL
        else -> PipCorner.BR
    }
