/*
 * Locates moving figures in a clip of sample frames and reports, for each requested appearance,
 * whether a matching figure is present in each sample. find first estimates each sample's camera
 * offset from the first sample using shift and best. A stable clip gets a median Background model
 * whose foreground masks feed blobs; an unstable clip is thresholded frame by frame in
 * unstableBlobs. Blobs pass size, aspect and fill filters and are then scored with score and
 * sizePrior. observe links them into Live tracks with on and off hysteresis, and all long loops
 * call the caller's checkpoint so work can be interrupted.
 */
package video.pose.core.target

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

object SlopeTargetFinder {

    /**
     * Inclusive pixel box, cell count and centroid of one connected foreground region. upper and
     * lower hold mean luma, blue, red and cell count for the box's top and bottom parts. surround
     * is the fraction of the one-cell ring outside the box that the caller's snow test accepts.
     */
    class Blob(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val area: Int,
        val x: Float,
        val y: Float,
        val upper: FloatArray,
        val lower: FloatArray,
        val surround: Float,
    ) {
        /**
         * The bounds are inclusive, so left 3 and right 5 give a width of 3.
         */
        val width: Int get() = right - left + 1
        val height: Int get() = bottom - top + 1
    }

    /**
     * observations and tracks are keyed like the appearances passed to find; observations keep the
     * appearance order because find fills a LinkedHashMap.
     */
    class Result(
        val observations: Map<String, List<TargetObservation>>,
        val diagnostics: Diagnostics,
        val tracks: Map<String, List<Track>> = emptyMap(),
    )

    /**
     * blobs is the total number of blobs over all samples, and tracks is the total number of
     * tracks over all appearances. An empty clip reports 0 samples and counts as stable.
     */
    data class Diagnostics(
        val samples: Int,
        val stable: Boolean,
        val snowFraction: Float,
        val blobs: Int,
        val tracks: Int,
        val shiftP90: Int = 0,
        val maxOffset: Int = 0,
    )

    /** One candidate blob followed from the sample it first appeared to the sample it was last seen. */
    data class Track(
        val id: Int,
        val firstSample: Int,
        val lastSample: Int,
        val firstX: Float,
        val firstY: Float,
        val lastX: Float,
        val lastY: Float,
        val pathLength: Float,
        val meanHeight: Float,
        val peakScore: Float,
        val moved: Boolean,
        val matched: Boolean,
    )

    /**
     * Thresholds for frame alignment, background modelling, blob filtering, scoring and tracking.
     * [alignAnchor] is the search radius used to re-align a sample against the first one while
     * its offset stays within [stableOffset].
     */
    data class Tuning(
        val alignSearch: Int = 6,
        val alignCentral: Float = 0.6f,
        val alignRefine: Int = 1,
        val alignAnchor: Int = 2,
        val stableShift: Int = 4,
        val stableOffset: Int = 24,
        val snowPercentile: Float = 0.70f,
        val snowLowerRows: Float = 0.60f,
        val snowBelowY: Int = 24,
        val snowChroma: Int = 10,
        val slopeDilate: Int = 2,
        val minSnow: Float = 0.15f,
        val restless: Float = 0.50f,
        val foregroundY: Int = 20,
        val foregroundChroma: Int = 12,
        val foregroundTolerance: Int = 1,
        val unstableBelowY: Int = 28,
        val minArea: Int = 8,
        val minHeightCells: Int = 3,
        val minHeight: Float = 0.03f,
        val maxHeight: Float = 0.70f,
        val minAspect: Float = 0.5f,
        val maxAspect: Float = 4.0f,
        val minFill: Float = 0.30f,
        val mergeGap: Int = 2,
        val upperRows: Float = 0.45f,
        val sigmaY: Float = 20f,
        val sigmaChroma: Float = 12f,
        val upperWeight: Float = 0.8f,
        val sizeLow: Float = 0.30f,
        val sizeHigh: Float = 1.0f,
        val trackGap: Int = 3,
        val reachHeights: Float = 1.5f,
        val reachPerGap: Float = 4f,
        val startScore: Float = 0.15f,
        // A track can switch on only once it has scored at least onScore for onSamples
        // samples in a row and has moved far enough.
        val ema: Float = 0.5f,
        val movedCells: Float = 3f,
        val movedHeights: Float = 0.3f,
        val onScore: Float = 0.35f,
        val onSamples: Int = 2,
        // A track switches off when its score drops below offScore or it is lost for more
        // than offLostSamples samples.
        val offScore: Float = 0.20f,
        val offLostSamples: Int = 2,
    )

    /**
     * Needs every frame to have the first frame's size, otherwise require throws
     * IllegalArgumentException. Offsets are computed first, because both the background model and
     * tracking work in the first frame's coordinates.
     */
    fun find(
        frames: List<SampleFrame>,
        appearances: Map<String, TargetAppearance>,
        tuning: Tuning = Tuning(),
        checkpoint: () -> Unit = {},
    ): Result {
        if (frames.isEmpty()) {
            // With no samples, each appearance key still gets an empty observation list.
            return Result(appearances.mapValues { emptyList() }, Diagnostics(0, true, 0f, 0, 0))
        }
        val width = frames[0].width
        val height = frames[0].height
        require(frames.all { it.width == width && it.height == height }) {
            "the samples of a clip are one size"
        }

        // offsetX/offsetY[i] is the displacement of sample i's content relative to sample 0, so
        // sample 0 stays at (0, 0). shifts[i] is the Chebyshev step from sample i-1.
        val offsetX = IntArray(frames.size)
        val offsetY = IntArray(frames.size)
        val shifts = IntArray(frames.size)
        for (i in 1 until frames.size) {
            // Every 50 samples the caller gets a chance to interrupt.
            if (i % 50 == 0) checkpoint()
            val (dx, dy) = shift(frames[i - 1], frames[i], tuning)
            var tx = offsetX[i - 1] + dx
            var ty = offsetY[i - 1] + dy
            // While the accumulated offset is small, it is refined against the first frame
            // instead of only being accumulated frame to frame.
            if (tuning.alignAnchor > 0 && max(abs(tx), abs(ty)) <= tuning.stableOffset) {
                // Searches only ±alignAnchor around the accumulated offset, but compares against
                // sample 0 directly, so small frame-to-frame errors cannot drift. For example, tx
                // = 5 with alignAnchor 2 tries x offsets 3 to 7.
                val anchored = best(
                    frames[0].y, frames[i].y,
                    width, height,
                    tx, ty,
                    tuning.alignAnchor, tuning.alignCentral,
                )
                tx = anchored.first
                ty = anchored.second
            }
            offsetX[i] = tx
            offsetY[i] = ty
            // The step is measured after anchoring, so an anchor correction counts as camera
            // movement.
            shifts[i] = max(abs(tx - offsetX[i - 1]), abs(ty - offsetY[i - 1]))
        }
        val shiftP90 = if (frames.size < 2) 0 else {
            val moving = shifts.copyOfRange(1, frames.size).sorted()
            // Index into the sorted steps: with 11 samples there are 10 steps, and (9 *
            // 0.9).toInt() = 8 picks the ninth smallest.
            moving[((moving.size - 1) * 0.90f).toInt()]
        }
        val maxOffset = frames.indices.maxOf { max(abs(offsetX[it]), abs(offsetY[it])) }
        // Both the 90th-percentile step and the largest total offset must stay within their limits
        // for the background model to be used.
        val stable = shiftP90 <= tuning.stableShift && maxOffset <= tuning.stableOffset

        // A stable camera gets a median background model; otherwise every frame is
        // segmented on its own.
        val scene = if (stable) Background(frames, offsetX, offsetY, tuning, checkpoint) else null

        var snowFractionSum = 0f
        var blobCount = 0
        val frameBlobs = ArrayList<List<Blob>>(frames.size)
        for (i in frames.indices) {
            if (i % 50 == 0) checkpoint()
            // Only the unstable path accumulates per-frame snow fractions; the stable path reports
            // the model's single fraction.
            val found = if (scene != null) {
                scene.blobs(i)
            } else {
                val image = unstableBlobs(frames[i], tuning)
                snowFractionSum += image.second
                image.first
            }
            blobCount += found.size
            frameBlobs.add(found)
        }

        // Each appearance is tracked separately over the same blobs.
        val trackSets = HashMap<String, List<Track>>()
        val results = LinkedHashMap<String, List<TargetObservation>>()
        for ((key, appearance) in appearances) {
            // Each appearance runs its own tracking, so track ids start again at 1 for every key.
            val (track, tracks) = observe(frames, frameBlobs, offsetX, offsetY, appearance, tuning)
            trackSets[key] = tracks
            results[key] = track
        }

        // In the unstable case this is the mean of the per-sample fractions.
        val fraction = scene?.snowFraction ?: snowFractionSum / frames.size
        return Result(
            observations = results,
            tracks = trackSets,
            diagnostics = Diagnostics(
                samples = frames.size,
                stable = stable,
                snowFraction = fraction,
                blobs = blobCount,
                tracks = trackSets.values.sumOf { it.size },
                shiftP90 = shiftP90,
                maxOffset = maxOffset,
            ),
        )
    }

    /**
     * Camera shift from [previous] to [current]: a coarse search on half-resolution luma,
     * optionally refined at full resolution.
     */
    fun shift(previous: SampleFrame, current: SampleFrame, tuning: Tuning = Tuning()): Pair<Int, Int> {
        // Both frames are assumed to have previous's size; callers in find ensure this.
        val width = previous.width
        val height = previous.height
        val halfWidth = width / 2
        val halfHeight = height / 2
        // Frames narrower or shorter than 8 pixels give no usable half-resolution image, so no
        // shift is reported.
        if (halfWidth < 4 || halfHeight < 4) return 0 to 0
        val a = half(previous)
        val b = half(current)
        val coarse = best(a, b, halfWidth, halfHeight, 0, 0, tuning.alignSearch, tuning.alignCentral)
        // Without refinement the coarse result is only doubled, so it is always even: (3, -1)
        // becomes (6, -2).
        if (tuning.alignRefine <= 0) return coarse.first * 2 to coarse.second * 2
        // Refinement tries ±alignRefine pixels around the doubled coarse shift at full resolution,
        // which can recover the odd values.
        return best(
            previous.y, current.y,
            width, height,
            coarse.first * 2, coarse.second * 2,
            tuning.alignRefine, tuning.alignCentral,
        )
    }

    /** Luma downsampled by averaging 2x2 blocks. */
    private fun half(frame: SampleFrame): ByteArray {
        // An odd last column or row is dropped. Adding 2 before dividing by 4 rounds to nearest:
        // 1, 2, 2, 2 gives 9 / 4 = 2.
        val width = frame.width / 2
        val height = frame.height / 2
        return ByteArray(width * height) {
            val x = it % width * 2
            val y = it / width * 2
            ((frame.luma(x, y) + frame.luma(x + 1, y) + frame.luma(x, y + 1) + frame.luma(x + 1, y + 1) + 2) / 4)
                .toByte()
        }
    }

    /**
     * The shift within [search] of ([aroundX], [aroundY]) with the smallest sum of absolute
     * differences over the central part of the image; ties go to the smaller shift.
     */
    private fun best(
        a: ByteArray,
        b: ByteArray,
        width: Int,
        height: Int,
        aroundX: Int,
        aroundY: Int,
        search: Int,
        central: Float,
    ): Pair<Int, Int> {
        // reach is the largest displacement tried on either axis. The margins are at least that,
        // so shifted reads usually stay inside the image.
        val reach = max(abs(aroundX), abs(aroundY)) + search
        // Example: width 100 with central 0.6 gives margin 20 (reach 6 is smaller), so columns 20
        // to 79 are compared. The cap at (width - 1) / 2 keeps at least one column.
        val marginX = max(((1f - central) / 2f * width).toInt(), reach).coerceAtMost((width - 1) / 2)
        val marginY = max(((1f - central) / 2f * height).toInt(), reach).coerceAtMost((height - 1) / 2)
        var bestX = aroundX
        var bestY = aroundY
        var bestSum = Long.MAX_VALUE
        var bestSize = Int.MAX_VALUE
        for (dy in aroundY - search..aroundY + search) {
            for (dx in aroundX - search..aroundX + search) {
                var sum = 0L
                for (y in marginY until height - marginY) {
                    // These bounds checks only matter when the margin cap is smaller than reach.
                    if (y + dy < 0 || y + dy >= height) continue
                    val rowA = y * width
                    // Pixel (x, y) of a is compared with (x + dx, y + dy) of b, so the result is
                    // how far content moved from a to b.
                    val rowB = (y + dy) * width + dx
                    for (x in marginX until width - marginX) {
                        if (x + dx < 0 || x + dx >= width) continue
                        sum += abs((a[rowA + x].toInt() and 0xFF) - (b[rowB + x].toInt() and 0xFF)).toLong()
                    }
                }
                val size = dx * dx + dy * dy
                // Ties prefer the smaller squared length. Among equal lengths, the first candidate
                // in scan order (dy, then dx, ascending) wins, because the test is strict.
                if (sum < bestSum || sum == bestSum && size < bestSize) {
                    bestSum = sum
                    bestSize = size
                    bestX = dx
                    bestY = dy
                }
            }
        }
        return bestX to bestY
    }

    /**
     * Median background model of a clip shot from a stable camera, aligned by the
     * per-sample offsets.
     */
    private class Background(
        val frames: List<SampleFrame>,
        val offsetX: IntArray,
        val offsetY: IntArray,
        val tuning: Tuning,
        checkpoint: () -> Unit,
    ) {
        val width = frames[0].width
        val height = frames[0].height
        val chromaWidth = frames[0].chromaWidth
        val chromaHeight = frames[0].chromaHeight

        /** Median of every frame that looked at a cell; -1 where nothing ever did. */
        val backgroundY = IntArray(width * height) { -1 }
        /**
         * Chroma medians use 128, the neutral value, where no frame covered a cell. Chroma planes
         * are indexed here at half resolution in both axes.
         */
        val backgroundBlue = IntArray(chromaWidth * chromaHeight) { 128 }
        val backgroundRed = IntArray(chromaWidth * chromaHeight) { 128 }

        /**
         * snow and restless are in background coordinates, meaning sample 0's frame.
         */
        val snow = BooleanArray(width * height)
        val slope: BooleanArray
        val restless = BooleanArray(width * height)
        val snowFraction: Float

        /**
         * The order matters. foreground reads backgroundY and slope, so both must exist before the
         * restless pass. That pass calls foreground with calm false because restless is still
         * being filled.
         */
        init {
            medians(width, height, checkpoint, backgroundY, -1) { frame, i -> frame.y[i] }
            medians(chromaWidth, chromaHeight, checkpoint, backgroundBlue, 128, true) { frame, i -> frame.cb[i] }
            medians(chromaWidth, chromaHeight, checkpoint, backgroundRed, 128, true) { frame, i -> frame.cr[i] }

            val lowerYs = IntArray(256)
            // Only the lower snowLowerRows of the image feed the threshold: with height 100 and
            // 0.60, rows 40 to 99.
            for (y in (height * (1f - tuning.snowLowerRows)).toInt() until height) {
                for (x in 0 until width) {
                    val v = backgroundY[y * width + x]
                    if (v >= 0) lowerYs[v]++
                }
            }
            // Taken from the histogram at snowPercentile by TargetAppearance.percentile. Cells
            // within snowBelowY of it and within snowChroma of neutral in both chroma planes count
            // as snow.
            val snowY = TargetAppearance.percentile(lowerYs, tuning.snowPercentile)
            var snowCells = 0
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val i = y * width + x
                    // Each luma cell reads the chroma sample at half its coordinates.
                    val chroma = (y / 2) * chromaWidth + x / 2
                    snow[i] = backgroundY[i] >= snowY - tuning.snowBelowY &&
                            abs(backgroundBlue[chroma] - 128) <= tuning.snowChroma &&
                            abs(backgroundRed[chroma] - 128) <= tuning.snowChroma
                    if (snow[i]) snowCells++
                }
            }
            snowFraction = snowCells.toFloat() / snow.size

            // With too little snow every observed cell counts as slope; otherwise the slope is
            // the snow mask grown by slopeDilate cells.
            slope = if (snowFraction < tuning.minSnow) {
                // Cells no frame ever covered (median -1) are never slope.
                BooleanArray(width * height) { backgroundY[it] >= 0 }
            } else {
                dilate(snow, width, height, tuning.slopeDilate)
            }

            val seen = IntArray(snow.size)
            val moving = IntArray(snow.size)
            for (i in frames.indices) {
                if (i % 50 == 0) checkpoint()
                val mask = foreground(i, false)
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        // Sample pixel (x, y) maps to background cell (x - ox, y - oy). Pixels
                        // that fall outside the background are skipped.
                        val bx = x - offsetX[i]
                        val by = y - offsetY[i]
                        if (bx < 0 || by < 0 || bx >= width || by >= height) continue
                        seen[by * width + bx]++
                        if (mask[y * width + x]) moving[by * width + bx]++
                    }
                }
            }
            // The comparison is strict: with 10 frames covering a cell and restless 0.5, at least
            // 6 foreground hits make it restless.
            for (i in restless.indices) restless[i] = moving[i] > tuning.restless * seen[i]
        }

        /** Each cell's median across every frame that looked at it. */
        private fun medians(
            width: Int, height: Int, checkpoint: () -> Unit,
            into: IntArray, absent: Int, chroma: Boolean = false,
            plane: (SampleFrame, Int) -> Byte,
        ) {
            // 256 short counters per cell. At 320×180 that is about 14.7 million bins, roughly
            // 29.5 MB.
            val histograms = ShortArray(width * height * 256)
            val contributions = IntArray(width * height)
            for (i in frames.indices) {
                val frame = frames[i]
                if (i % 50 == 0) checkpoint()
                // floorDiv rounds toward negative infinity, so a luma offset of -3 becomes chroma
                // offset -2, not -1.
                val ox = if (chroma) Math.floorDiv(offsetX[i], 2) else offsetX[i]
                val oy = if (chroma) Math.floorDiv(offsetY[i], 2) else offsetY[i]
                // The ranges keep y - oy within 0 until height. For example, oy = 3 visits rows 3
                // to height-1, which fill background rows 0 to height-4.
                for (y in max(0, oy) until min(height, height + oy)) {
                    for (x in max(0, ox) until min(width, width + ox)) {
                        val target = (y - oy) * width + (x - ox)
                        histograms[target * 256 + (plane(frame, y * width + x).toInt() and 0xFF)]++
                        contributions[target]++
                    }
                }
            }
            for (i in into.indices) {
                if (contributions[i] == 0) { into[i] = absent; continue }
                // Lower median: with 4 contributions the rank is 1, so the second-smallest value
                // is taken.
                val rank = (contributions[i] - 1) / 2
                var seen = 0
                var value = 0
                // Walks the histogram bins, adding counts, until the running total would pass
                // rank; value then holds the median bin.
                while (seen + histograms[i * 256 + value] <= rank) seen += histograms[i * 256 + value++]
                into[i] = value
            }
        }

        /**
         * Cells of sample [index] that the background model does not explain within
         * foregroundTolerance cells. [calm] also skips the restless cells.
         */
        fun foreground(index: Int, calm: Boolean): BooleanArray {
            val frame = frames[index]
            val ox = offsetX[index]
            val oy = offsetY[index]
            // 511 bins cover luma differences from -255 to 255. Only slope cells with a background
            // value are counted.
            val histogram = IntArray(511)
            for (y in max(0, oy) until min(height, height + oy)) {
                for (x in max(0, ox) until min(width, width + ox)) {
                    val i = (y - oy) * width + (x - ox)
                    if (slope[i] && backgroundY[i] >= 0) histogram[frame.luma(x, y) - backgroundY[i] + 255]++
                }
            }
            // The median luma difference is treated as a global lighting change and subtracted.
            val offset = TargetAppearance.percentile(histogram, 0.5f) - 255

            val mask = BooleanArray(width * height)
            val cox = Math.floorDiv(ox, 2)
            val coy = Math.floorDiv(oy, 2)
            for (y in max(0, oy) until min(height, height + oy)) {
                for (x in max(0, ox) until min(width, width + ox)) {
                    val i = (y - oy) * width + (x - ox)
                    // Reads as: not slope, or no background, or both calm and restless.
                    if (!slope[i] || backgroundY[i] < 0 || calm && restless[i]) continue
                    // Example: if the frame is 10 brighter than the background at the median, 10
                    // is subtracted from every cell before comparing.
                    val bright = frame.luma(x, y) - offset
                    val blue = frame.blue(x, y)
                    val red = frame.red(x, y)
                    // A cell is explained when any nearby background cell matches it.
                    var near = false
                    // The neighbourhood is in background coordinates. A tolerance of 1 checks a
                    // 3×3 block of 9 cells.
                    loop@ for (dy in (y - oy - tuning.foregroundTolerance)..(y - oy + tuning.foregroundTolerance)) {
                        for (dx in (x - ox - tuning.foregroundTolerance)..(x - ox + tuning.foregroundTolerance)) {
                            if (dx < 0 || dy < 0 || dx >= width || dy >= height) continue
                            val j = dy * width + dx
                            if (backgroundY[j] < 0) continue
                            // Moves the background cell into frame coordinates, halves it to the
                            // frame's chroma row, then subtracts the chroma offset. The result is
                            // clamped into the chroma plane.
                            val c = (dy + oy) / 2 - coy
                            val chroma = c.coerceIn(0, chromaHeight - 1) * chromaWidth +
                                    ((dx + ox) / 2 - cox).coerceIn(0, chromaWidth - 1)
                            // Both limits are strict, and the colour test uses the larger of the
                            // blue and red differences.
                            if (abs(bright - backgroundY[j]) < tuning.foregroundY &&
                                max(abs(blue - backgroundBlue[chroma]), abs(red - backgroundRed[chroma])) <
                                tuning.foregroundChroma
                            ) {
                                near = true
                                break@loop
                            }
                        }
                    }
                    // The mask is indexed in frame coordinates. Pixels outside the overlap with
                    // the background stay false.
                    mask[y * width + x] = !near
                }
            }
            return mask
        }

        /** Candidate blobs of sample [index] against the background model. */
        fun blobs(index: Int): List<Blob> {
            // Restless cells are excluded here. The snow test converts frame pixels back to
            // background cells for the ring measurement in blobs.
            val mask = foreground(index, true)
            val ox = offsetX[index]
            val oy = offsetY[index]
            return blobs(frames[index], mask, tuning) { x, y ->
                val bx = x - ox
                val by = y - oy
                bx in 0 until width && by in 0 until height && snow[by * width + bx]
            }
        }
    }

    /**
     * Each pass grows every set cell into its 8 neighbours, reading from the previous pass, so by
     * = 2 grows by exactly 2 cells in Chebyshev distance. When by is 0 or less, the input array
     * itself is returned.
     */
    private fun dilate(mask: BooleanArray, width: Int, height: Int, by: Int): BooleanArray {
        var current = mask
        repeat(by) {
            val grown = current.copyOf()
            for (y in 0 until height) {
                for (x in 0 until width) {
                    if (!current[y * width + x]) continue
                    for (ny in max(0, y - 1)..min(height - 1, y + 1)) {
                        for (nx in max(0, x - 1)..min(width - 1, x + 1)) {
                            grown[ny * width + nx] = true
                        }
                    }
                }
            }
            current = grown
        }
        return current
    }

    /** Segments a single frame without a background model; also returns its snow fraction. */
    private fun unstableBlobs(frame: SampleFrame, tuning: Tuning): Pair<List<Blob>, Float> {
        // With no model, calm (bright, neutral) and dark (darker or colourful) cells are
        // classified from this frame alone.
        val width = frame.width
        val height = frame.height
        val histogram = IntArray(256)
        // Starts at the first full row of the lower snowLowerRows part and reads raw luma bytes.
        for (i in ((1f - tuning.snowLowerRows) * height).toInt() * width until width * height) {
            histogram[frame.y[i].toInt() and 0xFF]++
        }
        val snowLuma = TargetAppearance.percentile(histogram, tuning.snowPercentile)
        val calm = BooleanArray(width * height)
        val dark = BooleanArray(width * height)
        var calmCount = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                val luma = frame.luma(x, y)
                val chroma = max(abs(frame.blue(x, y) - 128), abs(frame.red(x, y) - 128))
                calm[y * width + x] = luma >= snowLuma - tuning.snowBelowY && chroma <= tuning.snowChroma
                // With snowLuma 200, calm needs luma of at least 176 and dark needs at most 172.
                // Neutral cells from 173 to 175 are in neither mask.
                dark[y * width + x] = luma <= snowLuma - tuning.unstableBelowY ||
                        chroma >= tuning.foregroundChroma
                if (calm[y * width + x]) calmCount++
            }
        }
        val snowFraction = calmCount.toFloat() / calm.size
        // Only when enough of the frame is calm are dark cells limited to the area around calm
        // cells; otherwise every dark cell is kept.
        if (snowFraction >= tuning.minSnow) {
            val slope = dilate(calm, width, height, tuning.slopeDilate)
            for (i in dark.indices) dark[i] = dark[i] && slope[i]
        }
        // The ring test reads this frame's calm mask directly; there is no offset in this path.
        return blobs(frame, dark, tuning) { x, y -> calm[y * width + x] } to snowFraction
    }

    /**
     * Finds 4-connected regions of mask, filters them, merges vertical fragments, and measures
     * each result. Coordinates are frame pixels.
     */
    private fun blobs(
        frame: SampleFrame,
        mask: BooleanArray,
        tuning: Tuning,
        snowAt: (Int, Int) -> Boolean,
    ): List<Blob> {
        val width = frame.width
        val height = frame.height
        val visited = BooleanArray(mask.size)
        // Cells are marked visited when pushed, so each is pushed at most once and a stack of
        // mask.size entries cannot overflow.
        val stack = IntArray(mask.size)
        var pixelSets = ArrayList<IntArray>()
        var boxes = ArrayList<IntArray>()

        for (seed in mask.indices) {
            if (!mask[seed] || visited[seed]) continue
            var top = 0
            stack[top++] = seed
            visited[seed] = true
            val pixels = ArrayList<Int>()
            // box holds left, top, right and bottom, starting inverted so the first cell sets all
            // four.
            val box = intArrayOf(width, height, -1, -1)
            while (top > 0) {
                val cell = stack[--top]
                pixels.add(cell)
                val x = cell % width
                val y = cell / width
                if (x < box[0]) box[0] = x
                if (y < box[1]) box[1] = y
                if (x > box[2]) box[2] = x
                if (y > box[3]) box[3] = y
                if (x > 0 && mask[cell - 1] && !visited[cell - 1]) { visited[cell - 1] = true; stack[top++] = cell - 1 }
                if (x < width - 1 && mask[cell + 1] && !visited[cell + 1]) { visited[cell + 1] = true; stack[top++] = cell + 1 }
                if (y > 0 && mask[cell - width] && !visited[cell - width]) { visited[cell - width] = true; stack[top++] = cell - width }
                if (y < height - 1 && mask[cell + width] && !visited[cell + width]) { visited[cell + width] = true; stack[top++] = cell + width }
            }
            val boxWidth = box[2] - box[0] + 1
            val boxHeight = box[3] - box[1] + 1
            // aspect is height over width: a box 10 wide and 25 tall gives 2.5.
            val aspect = boxHeight.toFloat() / boxWidth
            if (pixels.size >= tuning.minArea &&
                boxHeight >= tuning.minHeightCells &&
                boxHeight >= tuning.minHeight * height &&
                boxHeight <= tuning.maxHeight * height &&
                aspect in tuning.minAspect..tuning.maxAspect &&
                filled(pixels, box, width) >= tuning.minFill * boxWidth * boxHeight
            ) {
                pixelSets.add(pixels.toIntArray())
                boxes.add(box)
            }
        }

        // Fragments that overlap horizontally and are at most mergeGap rows apart are merged.
        var merged = true
        while (merged) {
            merged = false
            outer@ for (i in pixelSets.indices) {
                for (j in i + 1 until pixelSets.size) {
                    val a = boxes[i]
                    val b = boxes[j]
                    val overlapsInX = a[0] <= b[2] && b[0] <= a[2]
                    // Number of empty rows between the boxes; it is negative when they overlap
                    // vertically. Rows 10 to 20 and 23 to 30 give 23 - 20 - 1 = 2.
                    val gap = max(a[1], b[1]) - min(a[3], b[3]) - 1
                    if (overlapsInX && gap <= tuning.mergeGap) {
                        // A merged result is not checked again against the area, height, aspect or
                        // fill limits.
                        pixelSets[i] = pixelSets[i] + pixelSets[j]
                        boxes[i] = intArrayOf(
                            min(a[0], b[0]), min(a[1], b[1]),
                            max(a[2], b[2]), max(a[3], b[3]),
                        )
                        pixelSets.removeAt(j)
                        boxes.removeAt(j)
                        merged = true
                        // Scanning restarts after every merge, because removeAt shifts the later
                        // indices.
                        break@outer
                    }
                }
            }
        }

        return pixelSets.indices.map { i ->
            val box = boxes[i]
            val boxHeight = box[3] - box[1] + 1
            // Rows before this fractional row count as upper. For example, top 100, height 40 and
            // 0.45 give 118, so rows 100 to 117 are upper.
            val separator = box[1] + (boxHeight * tuning.upperRows)
            val upper = FloatArray(4)
            val lower = FloatArray(4)
            var sumX = 0L
            var sumY = 0L
            for (cell in pixelSets[i]) {
                val x = cell % width
                val y = cell / width
                sumX += x
                sumY += y
                val half = if (y < separator) upper else lower
                half[0] += frame.luma(x, y)
                half[1] += frame.blue(x, y)
                half[2] += frame.red(x, y)
                // Slots 0 to 2 accumulate luma, blue and red; slot 3 counts cells and becomes the
                // divisor.
                half[3] += 1f
            }
            for (half in arrayOf(upper, lower)) {
                if (half[3] > 0) for (k in 0..2) half[k] /= half[3]
            }
            // If one part has no cells, it takes the other part's means and count, so score never
            // sees an empty part.
            if (upper[3] == 0f) lower.copyInto(upper)
            if (lower[3] == 0f) upper.copyInto(lower)

            var surroundTotal = 0
            var surroundCalm = 0
            // Visits the one-cell ring around the box, clipped to the frame. A 3×5 box away from
            // the edges has 5×7 - 15 = 20 ring cells.
            for (y in box[1] - 1..box[3] + 1) {
                for (x in box[0] - 1..box[2] + 1) {
                    val inside = x in box[0]..box[2] && y in box[1]..box[3]
                    if (inside || x < 0 || y < 0 || x >= width || y >= height) continue
                    surroundTotal++
                    if (snowAt(x, y)) surroundCalm++
                }
            }

            Blob(
                box[0], box[1], box[2], box[3],
                area = pixelSets[i].size,
                x = sumX.toFloat() / pixelSets[i].size,
                y = sumY.toFloat() / pixelSets[i].size,
                upper = upper,
                lower = lower,
                surround = if (surroundTotal == 0) 0f else surroundCalm.toFloat() / surroundTotal,
            )
        }
    }

    /** Area of the blob with its holes filled: the cells of its padded box not reachable from outside. */
    private fun filled(pixels: List<Int>, box: IntArray, width: Int): Int {
        // The box is padded by one cell on every side, so the outside forms one connected region
        // that reaches every cell touching the blob.
        val w = box[2] - box[0] + 3
        val h = box[3] - box[1] + 3
        val grid = ByteArray(w * h)
        for (cell in pixels) grid[(cell / width - box[1] + 1) * w + cell % width - box[0] + 1] = 1
        val queue = IntArray(w * h)
        var head = 0
        var tail = 0
        // Grid values are 0 for empty, 1 for blob and 2 for reached-from-outside. Corner 0 is
        // padding, so it is always empty and starts the count at 1.
        var outside = 1
        queue[tail++] = 0
        grid[0] = 2
        while (head < tail) {
            val cell = queue[head++]
            val x = cell % w
            val y = cell / w
            if (x > 0 && grid[cell - 1] == 0.toByte()) { grid[cell - 1] = 2; outside++; queue[tail++] = cell - 1 }
            if (x < w - 1 && grid[cell + 1] == 0.toByte()) { grid[cell + 1] = 2; outside++; queue[tail++] = cell + 1 }
            if (y > 0 && grid[cell - w] == 0.toByte()) { grid[cell - w] = 2; outside++; queue[tail++] = cell - w }
            if (y < h - 1 && grid[cell + w] == 0.toByte()) { grid[cell + w] = 2; outside++; queue[tail++] = cell + w }
        }
        // What remains is blob cells plus enclosed holes. A 3×3 ring with a hole pads to 25 cells
        // with 16 outside, giving 9.
        return w * h - outside
    }

    /**
     * Multiplies the size prior, the weighted appearance similarity and a surround factor between
     * 0.5 and 1. For example, similarities 0.9 and 0.5 with weight 0.8 give 0.82, and surround 0.6
     * scales that by 0.8 to 0.656 when the prior is 1.
     */
    internal fun score(blob: Blob, frameHeight: Int, appearance: TargetAppearance, tuning: Tuning): Float {
        val upper = appearance.upper.similarity(blob.upper[0], blob.upper[1], blob.upper[2], tuning.sigmaY, tuning.sigmaChroma)
        val lower = appearance.lower.similarity(blob.lower[0], blob.lower[1], blob.lower[2], tuning.sigmaY, tuning.sigmaChroma)
        val look = tuning.upperWeight * upper + (1f - tuning.upperWeight) * lower
        return sizePrior(blob.height.toFloat() / frameHeight, appearance.refHeight, tuning) *
                look * (0.5f + 0.5f * blob.surround)
    }

    /**
     * 1 for heights between sizeLow * [refHeight] and sizeHigh, dropping by one per doubling
     * outside that range down to 0; 0 for non-positive heights.
     */
    internal fun sizePrior(heightFraction: Float, refHeight: Float, tuning: Tuning): Float {
        // The lower bound scales with the appearance's refHeight, but the upper bound is sizeHigh
        // alone. For example, refHeight 0.2 gives a floor of 0.06, and a height of 0.045 scores 1
        // - log2(1.333), about 0.585.
        val floor = refHeight * tuning.sizeLow
        val ceiling = tuning.sizeHigh
        return when {
            heightFraction <= 0f -> 0f
            heightFraction < floor -> (1f - ln(floor / heightFraction) / ln(2f)).coerceIn(0f, 1f)
            heightFraction > ceiling -> (1f - ln(heightFraction / ceiling) / ln(2f)).coerceIn(0f, 1f)
            else -> 1f
        }
    }

    /**
     * Mutable state of one track, with positions in sample 0's coordinates. heights sums blob
     * heights for meanHeight, and streak counts consecutive sightings scoring at least onScore.
     */
    internal class Live(
        val id: Int,
        val firstSample: Int,
        var x: Float,
        var y: Float,
        height: Int,
        var score: Float,
    ) {
        val firstX = x
        val firstY = y
        var heights = height.toFloat()
        var seen = 1
        var lastSeen = firstSample
        var peak = score
        var path = 0f
        var streak = 0
        var on = false
        var matched = false

        val meanHeight: Float get() = heights / seen

        /**
         * With a mean height of 20 cells, the path must reach max(3, 6) = 6 cells.
         */
        fun moved(tuning: Tuning) = path >= max(tuning.movedCells, tuning.movedHeights * meanHeight)

        fun summary(tuning: Tuning) = Track(
            id, firstSample, lastSeen, firstX, firstY, x, y, path, meanHeight, peak,
            moved(tuning), matched,
        )
    }

    /**
     * Follows blobs across samples and decides for every sample whether a track matching
     * [appearance] is switched on.
     */
    private fun observe(
        frames: List<SampleFrame>,
        blobs: List<List<Blob>>,
        offsetX: IntArray,
        offsetY: IntArray,
        appearance: TargetAppearance,
        tuning: Tuning,
    ): Pair<List<TargetObservation>, List<Track>> {
        // Tracks live in two lists: all keeps every track for the summaries, and live holds those
        // still close enough in time to be matched.
        val height = frames[0].height
        val all = ArrayList<Live>()
        var live = ArrayList<Live>()
        var nextId = 1
        val observations = ArrayList<TargetObservation>(frames.size)

        for (f in frames.indices) {
            val found = blobs[f]
            val scores = FloatArray(found.size) { score(found[it], height, appearance, tuning) }
            val taken = BooleanArray(found.size)

            // With trackGap 3, a track last seen at sample 5 can still match at sample 8 but is
            // dropped at sample 9. It stays in all.
            live = ArrayList(live.filter { f - it.lastSeen <= tuning.trackGap })
            val present = ArrayList<Live>()
            // Tracks with the highest peak score pick their nearest blob first.
            for (track in live.sortedByDescending { it.peak }) {
                var best = -1
                var bestDistance = Float.MAX_VALUE
                for (i in found.indices) {
                    if (taken[i]) continue
                    val blob = found[i]
                    // Blob centres are converted to sample 0's coordinates before comparing with
                    // the track position.
                    val distance = hypot(
                        (blob.x - offsetX[f] - track.x).toDouble(),
                        (blob.y - offsetY[f] - track.y).toDouble(),
                    ).toFloat()
                    // Mean height 20, blob height 18 and a one-sample gap give 1.5 × 20 + 4 × 1 =
                    // 34 cells.
                    val reach = tuning.reachHeights * max(track.meanHeight, blob.height.toFloat()) +
                            tuning.reachPerGap * (f - track.lastSeen)
                    if (distance <= reach && distance < bestDistance) {
                        best = i
                        bestDistance = distance
                    }
                }
                if (best < 0) continue
                taken[best] = true
                val blob = found[best]
                track.path += bestDistance
                track.x = blob.x - offsetX[f]
                track.y = blob.y - offsetY[f]
                track.heights += blob.height
                track.seen++
                track.score = tuning.ema * scores[best] + (1f - tuning.ema) * track.score
                track.peak = max(track.peak, track.score)
                // The streak continues only if the track was also seen in the previous sample;
                // otherwise it restarts at 1. A score below onScore resets it to 0.
                track.streak = if (track.score >= tuning.onScore) {
                    (if (track.lastSeen == f - 1) track.streak else 0) + 1
                } else 0
                track.lastSeen = f
                present.add(track)
            }

            for (i in found.indices) {
                // A new track starts with an unsmoothed score and path 0, so it cannot count as
                // moved in its first sample.
                if (taken[i] || scores[i] < tuning.startScore) continue
                val blob = found[i]
                val track = Live(
                    nextId++, f, blob.x - offsetX[f], blob.y - offsetY[f], blob.height, scores[i],
                )
                track.streak = if (track.score >= tuning.onScore) 1 else 0
                all.add(track)
                live.add(track)
                present.add(track)
            }

            for (track in live) {
                // A lost track goes off after more than offLostSamples missing samples. A track
                // seen this sample goes off when its smoothed score drops below offScore.
                if (track.on && (f - track.lastSeen > tuning.offLostSamples ||
                        (track.lastSeen == f && track.score < tuning.offScore))
                ) track.on = false
            }

            // Only tracks seen in this sample and moved far enough compete. At most one track can
            // switch on per sample.
            val challenger = present.filter { it.moved(tuning) }.maxByOrNull { it.score }
            val newlyOn = challenger != null && !challenger.on && challenger.streak >= tuning.onSamples
            if (newlyOn) {
                challenger.on = true
                challenger.matched = true
                // When switching on takes more than one sample, the previous sample is marked
                // as a match as well.
                val last = observations.lastOrNull()
                if (last != null && !last.match && tuning.onSamples > 1) {
                    observations[observations.lastIndex] = last.copy(match = true, trackId = challenger.id)
                }
            }

            // Among switched-on tracks, prefer one seen in this sample, then the higher score.
            val on = live.filter { it.on }.maxWithOrNull(
                compareBy<Live> { it.lastSeen == f }.thenBy { it.score }
            )
            // Records whether any track is on, and the id of the on track, else of the challenger,
            // else 0.
            observations.add(TargetObservation(frames[f].timeUs, on != null, false, (on ?: challenger)?.id ?: 0, frames[f].endUs))
        }
        // Summaries cover every track ever created, including those dropped from live.
        return observations to all.map { it.summary(tuning) }
    }
}
