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
    val resettable get() = rotation != 0 || !crop.isWhole() || angle != 0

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
    val isWhole get() = rotation == 0 && crop.isWhole() && angle == 0 && !flipH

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
