package video.pose.app.ui.album

import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import video.pose.app.album.ClipFrame
import video.pose.app.album.CropRect

/**
 * The geometry of the shown frame in a view of [size]: the view size, the
 * content rectangle for [aspect], the frame's rotation and the crop shown —
 * the frame's own while trimming, the shown crop otherwise. Null without a
 * frame or aspect, or for an empty view.
 */
fun playerFrameTransform(
	frame: ClipFrame?, aspect: Float?, size: IntSize, trimming: Boolean
): FrameTransform? {
	if (frame == null || aspect == null) return null
	// A zero or negative side leaves nothing to fit into, so no transform is made.
	if (size.width <= 0 || size.height <= 0) return null
	val width = size.width.toFloat()
	val height = size.height.toFloat()
	val cropped = if (trimming) frame.crop else shownCrop(frame, aspect, width, height)
	return FrameTransform(
		width, height, contentRect(width, height, aspect), frame.rotation, cropped
	)
}

/// The display calibration for the view: its size, the shown frame's size
/// (or the content rectangle when no frame is shown) and the given turn in
/// [degrees]. Null without an aspect or for an empty view.
fun playerPictureCalibration(
	frame: ClipFrame?, aspect: Float?, size: IntSize, trimming: Boolean, degrees: Float
): CameraDisplayCalibration? {
	// Checked here too: a missing frame alone still yields a calibration from the content
	// rectangle.
	if (aspect == null || size.width <= 0 || size.height <= 0) return null
	val fit = playerFrameTransform(frame, aspect, size, trimming)
	val content = contentRect(size.width.toFloat(), size.height.toFloat(), aspect)
	// Without a frame, fit is null and the content rectangle's size stands in.
	return CameraDisplayCalibration.of(
		size.width.toFloat(), size.height.toFloat(), fit?.width ?: content.width,
		fit?.height ?: content.height, degrees
	)
}

/**
 * The image stage size on screen: the shown frame's size when there is one,
 * otherwise the view fitted to [sourceAspect], or the whole view without it.
 */
@Suppress("ReturnCount")
internal fun playerFitSize(
	frame: ClipFrame?, aspect: Float?,
	size: IntSize, trimming: Boolean, sourceAspect: Float?
): Pair<Float, Float> {
	val transform = playerFrameTransform(frame, aspect, size, trimming)
	if (transform != null) return transform.width to transform.height
	val availW = size.width.toFloat()
	val availH = size.height.toFloat()
	// A 1000×500 view with sourceAspect 16/9 (about 1.78) gives min(1000, 889) by min(500, 562.5),
	// so 889×500.
	if (sourceAspect != null) {
		// Each axis is bounded by the view and by the source shape.
		return minOf(availW, availH * sourceAspect) to minOf(availH, availW / sourceAspect)
	}
	return availW to availH
}

/**
 * The part of the picture shown for [frame] in a [boxWidth]×[boxHeight] box: its crop, widened
 * about its centre to the box's shape as far as the picture reaches, so the box is filled with
 * picture rather than bars. Null when the frame has no crop.
 */
fun shownCrop(frame: ClipFrame, aspect: Float, boxWidth: Float, boxHeight: Float): CropRect? {
	val crop = frame.crop ?: return null
	if (aspect <= 0f || boxWidth <= 0f || boxHeight <= 0f) return crop
	// The box's shape in picture terms: a quarter turn swaps its sides.
	val box = if (frame.rotation % 2 == 1) boxHeight / boxWidth else boxWidth / boxHeight
	var w = crop.widthK
	var h = crop.heightK
	// Thousandths of width and height stand for different lengths; aspect converts between them.
	if (w * aspect / h < box) w = minOf(1000, (h * box / aspect).roundToInt())
	else h = minOf(1000, (w * aspect / box).roundToInt())
	val left = (crop.leftK + crop.widthK / 2 - w / 2).coerceIn(0, 1000 - w)
	val top = (crop.topK + crop.heightK / 2 - h / 2).coerceIn(0, 1000 - h)
	return CropRect(left, top, w, h)
}
