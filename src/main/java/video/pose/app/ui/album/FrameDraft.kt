package video.pose.app.ui.album

import video.pose.app.album.ClipFrame
import video.pose.app.album.CropRect

/**
 * One frame the photographer is building, independent of the engine.
 *
 * [free] records that "free" was asked for, so a drawn crop that happens
 * to match a ratio is not shown as a preset the photographer never picked.
 * It is not persisted — a saved [ClipFrame] carries the frame, not the
 * tool's working state.
 *
 * [zoomCrop] is the crop quick zoom produced, `null` when this frame was
 * never zoomed. The saved frame is flagged as zoomed only while the crop
 * still equals it; the rectangle itself is never saved.
 */
data class FrameDraft(
    val rotation: Int = 0,
    val crop: CropRect = CropRect.WHOLE,
    val free: Boolean = false,
    val angle: Int = 0,
    val flipH: Boolean = false,
    val zoomCrop: CropRect? = null,
) {
    /** The reset button's visibility: anything a reset would undo. */
    val resettable get() = rotation != 0 || !crop.isWhole || angle != 0

    /**
     * The frame this drawing saves as — canonical spelling, so equality
     * with a restored frame means equal pixels. It is flagged as zoomed
     * only while its crop is still *exactly* the one quick zoom produced.
     */
    fun frame(): ClipFrame? {
        // Any later drag or preset that changes the crop drops the zoomed flag, even if a drag
        // lands back on the zoomed crop.
        val zoomed = zoomCrop != null && crop == zoomCrop
        return ClipFrame(rotation, crop, angle, flipH, zoomed).canonical()
    }

    /** Nothing is saved for this shot. */
    val isWhole get() = rotation == 0 && crop.isWhole && angle == 0 && !flipH

    /** Quarter turn clockwise. */
    fun rotate() = copy(rotation = (rotation + 1) % 4)

    /** Back to the whole picture; only the mirror survives it. */
    fun reset() = FrameDraft(rotation = 0, crop = CropRect.WHOLE, flipH = flipH)

    /**
     * The ratio the saved crop spells, read in the displayed orientation.
     *
     * "Free" is two different facts: a drawing that asked for it (the
     * spelled crop may well be a ratio), and a crop that matches no preset.
     */
    fun chip(pictureAspect: Float): FramePreset =
        if (free) FramePreset.FREE
        else presetOf(toDisplayed(crop, rotation), pictureAspect) ?: FramePreset.FREE

    /**
     * Work ratio (width : height of layer pixels) while a fixed preset is
     * active, null while drawing freely: the preset's ratio in displayed
     * pixels, divided by the picture's aspect.
     */
    fun lockedRatio(pictureAspect: Float): Float? =
        chip(pictureAspect).aspect?.let { it / pictureAspect }

    /** Chooses a ratio chip: free keeps the crop, a preset recuts it. */
    fun preset(preset: FramePreset, pictureAspect: Float): FrameDraft =
        if (preset == FramePreset.FREE) copy(free = true)
        else copy(crop = fromDisplayed(presetRect(preset, pictureAspect), rotation),
            free = false)

    /**
     * Each call recuts from [start], the crop when the gesture began, not from the current crop.
     * The handle is applied in displayed orientation so it matches what the finger sees, then
     * turned back to stored crop space.
     */
    fun drag(start: CropRect, handle: FrameHandle, dx: Float, dy: Float,
        pictureAspect: Float): FrameDraft {
        val startDisplayed = toDisplayed(start, rotation)
        // MOVE keeps its proportions whatever the preset is — you are
        // sliding the window, not recutting it.
        val dragged = dragFrame(startDisplayed, handle, dx, dy,
            if (handle == FrameHandle.MOVE) null else lockedRatio(pictureAspect))
        // copy keeps [free] and [zoomCrop]. The zoomed flag lapses in [frame] once the crop no
        // longer equals [zoomCrop].
        return copy(crop = fromDisplayed(dragged, rotation))
    }

    companion object {
        /**
         * A null frame gives the whole picture. [free] always comes back false because it is never
         * saved. [zoomCrop] is set only when the saved frame was flagged as zoomed.
         */
        fun of(frame: ClipFrame?) = FrameDraft(frame?.rotation ?: 0, frame?.crop ?: CropRect.WHOLE,
            angle = frame?.angle ?: 0, flipH = frame?.flipH ?: false,
            zoomCrop = frame?.crop?.takeIf { frame.zoom })
    }
}

/** [crop] as seen after [rotation] clockwise quarter turns. */
internal fun toDisplayed(crop: CropRect, rotation: Int): CropRect = with(crop) {
    val full = CropRect.FULL_K
    when ((rotation % 4 + 4) % 4) {
        1 -> CropRect(full - topK - heightK, leftK, heightK, widthK)
        2 -> CropRect(full - leftK - widthK, full - topK - heightK, widthK, heightK)
        3 -> CropRect(topK, full - leftK - widthK, heightK, widthK)
        else -> this
    }
}

/** [toDisplayed] run back: a displayed crop in stored orientation. */
internal fun fromDisplayed(crop: CropRect, rotation: Int): CropRect = toDisplayed(crop, 4 - (rotation % 4 + 4) % 4)

/** The preset whose ratio the displayed [crop] spells on a picture of [pictureAspect], if any. */
internal fun presetOf(crop: CropRect, pictureAspect: Float): FramePreset? {
    val aspect = crop.widthK * pictureAspect / crop.heightK
    return FramePreset.entries.firstOrNull { p -> p.aspect?.let { kotlin.math.abs(it - aspect) <= it * 0.01f } == true }
}

/** The largest centred displayed crop of [preset]'s ratio on a picture of [pictureAspect]. */
internal fun presetRect(preset: FramePreset, pictureAspect: Float): CropRect {
    val full = CropRect.FULL_K
    val ratio = preset.aspect ?: return CropRect.WHOLE
    val w = if (ratio >= pictureAspect) full else (full * ratio / pictureAspect).toInt()
    val h = if (ratio >= pictureAspect) (full * pictureAspect / ratio).toInt() else full
    val width = w.coerceIn(CropRect.MIN_K, full)
    val height = h.coerceIn(CropRect.MIN_K, full)
    return CropRect((full - width) / 2, (full - height) / 2, width, height)
}

/**
 * [start] with [handle] moved by ([dx], [dy]) thousandths; [ratio] (width over height in
 * thousandths) holds the box's proportions while set. The result stays inside the picture.
 */
internal fun dragFrame(start: CropRect, handle: FrameHandle, dx: Float, dy: Float, ratio: Float?): CropRect {
    val full = CropRect.FULL_K.toFloat()
    val min = CropRect.MIN_K.toFloat()
    var l = start.leftK.toFloat(); var t = start.topK.toFloat()
    var r = l + start.widthK; var b = t + start.heightK
    if (handle == FrameHandle.MOVE) {
        val x = dx.coerceIn(-l, full - r); val y = dy.coerceIn(-t, full - b)
        return CropRect((l + x).toInt(), (t + y).toInt(), start.widthK, start.heightK)
    }
    val left = handle == FrameHandle.LEFT || handle == FrameHandle.TOP_LEFT || handle == FrameHandle.BOTTOM_LEFT
    val right = handle == FrameHandle.RIGHT || handle == FrameHandle.TOP_RIGHT || handle == FrameHandle.BOTTOM_RIGHT
    val top = handle == FrameHandle.TOP || handle == FrameHandle.TOP_LEFT || handle == FrameHandle.TOP_RIGHT
    val bottom = handle == FrameHandle.BOTTOM || handle == FrameHandle.BOTTOM_LEFT || handle == FrameHandle.BOTTOM_RIGHT
    if (left) l = (l + dx).coerceIn(0f, r - min)
    if (right) r = (r + dx).coerceIn(l + min, full)
    if (top) t = (t + dy).coerceIn(0f, b - min)
    if (bottom) b = (b + dy).coerceIn(t + min, full)
    if (ratio != null && ratio > 0f) {
        // Width leads unless only a top or bottom edge moved; the other side follows the ratio,
        // anchored at the opposite edge (or centred for a side handle), then both shrink to fit.
        var w = r - l; var h = b - t
        if (left || right) h = w / ratio else w = h * ratio
        val fit = minOf(1f, full / w, full / h)
        w = (w * fit).coerceAtLeast(min); h = (h * fit).coerceAtLeast(min)
        val cx = (l + r) / 2f; val cy = (t + b) / 2f
        l = if (left) r - w else if (right) l else cx - w / 2f
        t = if (top) b - h else if (bottom) t else cy - h / 2f
        l = l.coerceIn(0f, full - w); t = t.coerceIn(0f, full - h)
        r = l + w; b = t + h
    }
    val width = (r - l).toInt().coerceIn(CropRect.MIN_K, CropRect.FULL_K)
    val height = (b - t).toInt().coerceIn(CropRect.MIN_K, CropRect.FULL_K)
    return CropRect(l.toInt().coerceIn(0, CropRect.FULL_K - width), t.toInt().coerceIn(0, CropRect.FULL_K - height), width, height)
}
