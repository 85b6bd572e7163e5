package video.pose.app.ui.album

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.album.CameraRotation
import video.pose.app.album.Clip
import video.pose.app.album.ClipAngle
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipTrim
import video.pose.app.album.CropRect
import video.pose.app.album.TrimKey
import video.pose.app.album.effectiveFrame

/**
 * The angle whose framing a clip's thumbnail wears: the first one that has a thumbnail.
 */
fun thumbnailAngle(clip: Clip): ClipAngle? = clip.angles.firstOrNull { it.thumbnail != null }

/**
 * The frame a clip's thumbnail should wear, or null when it has no thumbnail angle or no framing.
 */
fun thumbnailFrame(clip: Clip, trims: Map<TrimKey, ClipTrim>, rotations: Map<String, CameraRotation>): ClipFrame? {
    val cameraId = thumbnailAngle(clip)?.cameraId ?: return null
    return cameraFrame(clip, cameraId, trims, rotations)
}

/**
 * The frame one camera of a clip wears: its trim's frame combined with the camera's rotation.
 */
fun cameraFrame(clip: Clip, cameraId: String, trims: Map<TrimKey, ClipTrim>, rotations: Map<String, CameraRotation>): ClipFrame? =
    effectiveFrame(
        trims[TrimKey(clip.key, cameraId)]?.frame,
        rotations[cameraId],
        clip.startedWallEpochMs,
        clip.fileImport,
        clip.notUploaded,
    )

/** Frames with nothing in them, for callers that have no framing to apply. */
val NoClipFrames = ClipFrames(MutableStateFlow(emptyMap()), MutableStateFlow(emptyMap()))

/**
 * How much a width×height picture turned by [degrees] must grow to still cover its own box;
 * 1 when it is not turned or has no area.
 */
fun angleCover(width: Float, height: Float, degrees: Float): Float {
    // A picture turned by an angle needs a bigger box. The returned factor scales it back up until
    // the turned picture fills its original box again. For example, a 100×100 square at 45°: cos =
    // sin ≈ 0.707, so (70.7 + 70.7) / 100 ≈ 1.414.
    if (degrees == 0f || width <= 0f || height <= 0f) return 1f
    val radians = Math.toRadians(degrees.toDouble())
    val cos = abs(cos(radians)).toFloat()
    val sin = abs(sin(radians)).toFloat()
    return maxOf(
        (cos * width + sin * height) / width,
        (sin * width + cos * height) / height,
    )
}

/**
 * Where a framed source draws into a slot: the crop of [source], scaled to cover [slot] once turned,
 * centred on the slot and turned, spun and mirrored about its centre.
 */
fun framedDraw(
    source: Rect,
    slot: Rect,
    frame: ClipFrame,
): FramedDraw {
    // Crop edges are in thousandths of the source. For example, leftK 250 on an 800-wide source
    // gives left = 200.
    val crop = frame.crop ?: CropRect.WHOLE
    val left = source.left + crop.leftK / 1000f * source.width
    val top = source.top + crop.topK / 1000f * source.height
    // The width and height are kept at least 1 so the scale factor below never divides by zero.
    val width = (crop.widthK / 1000f * source.width).coerceAtLeast(1f)
    val height = (crop.heightK / 1000f * source.height).coerceAtLeast(1f)
    // An odd quarter-turn shows the crop with its aspect swapped.
    val rotated = frame.rotation % 2 == 1
    val shownWidth = if (rotated) height else width
    val shownHeight = if (rotated) width else height
    // The larger of the two ratios makes the shown crop cover the slot. The overflow is clipped.
    // For example, a 400×300 crop in a 200×200 slot gives k = max(0.5, 0.667) ≈ 0.667, so the crop
    // is drawn 267×200.
    val k = maxOf(slot.width / shownWidth, slot.height / shownHeight)
    // The destination keeps the crop's own aspect. The quarter-turn about the centre is what swaps
    // it to the shown aspect.
    val dw = width * k
    val dh = height * k
    val centre = slot.center
    return FramedDraw(
        srcOffset = IntOffset(left.roundToInt(), top.roundToInt()),
        srcSize = IntSize(width.roundToInt().coerceAtLeast(1), height.roundToInt().coerceAtLeast(1)),
        dstOffset = IntOffset((centre.x - dw / 2f).roundToInt(), (centre.y - dh / 2f).roundToInt()),
        dstSize = IntSize(dw.roundToInt().coerceAtLeast(1), dh.roundToInt().coerceAtLeast(1)),
        degrees = frame.rotation * 90f,
        pivot = centre,
        angle = frame.angle.toFloat(),
        cover = angleCover(shownWidth * k, shownHeight * k, frame.angle.toFloat()),
        flipH = frame.flipH,
    )
}

/**
 * Draws [image] into [slot] as [draw] places it, clipped to the slot: mirror, spin, cover and
 * quarter-turns, all about [FramedDraw.pivot].
 */
fun DrawScope.drawFramed(
    image: ImageBitmap,
    draw: FramedDraw,
    slot: Rect,
    alpha: Float = 1f,
) {
    // Inner transforms act on the image first: quarter-turn, then cover, then spin, then mirror.
    // Cover sits inside the spin so the spun picture still fills the slot.
    clipRect(slot.left, slot.top, slot.right, slot.bottom) {
        withTransform({ scale(if (draw.flipH) -1f else 1f, 1f, pivot = draw.pivot) }) {
            withTransform({ rotate(draw.angle, pivot = draw.pivot) }) {
                withTransform({ scale(draw.cover, draw.cover, pivot = draw.pivot) }) {
                    withTransform({ rotate(draw.degrees, pivot = draw.pivot) }) {
                        drawImage(image, draw.srcOffset, draw.srcSize, draw.dstOffset, draw.dstSize, alpha = alpha)
                    }
                }
            }
        }
    }
}

/**
 * Renders [raw] with [frame] applied into a new bitmap the size of the framed crop.
 * Returns [raw] itself when there is no frame to apply.
 */
fun framedBitmap(raw: Bitmap, frame: ClipFrame?): Bitmap {
    // When frame is null, or canonical() returns null, raw is returned itself, not a copy.
    val applied = frame?.canonical() ?: return raw
    val crop = applied.crop ?: CropRect.WHOLE
    val rotated = applied.rotation % 2 == 1
    val dw = (crop.widthK / 1000f * raw.width).roundToInt().coerceAtLeast(1)
    val dh = (crop.heightK / 1000f * raw.height).roundToInt().coerceAtLeast(1)
    // The output takes the crop's pixel size, swapped for an odd quarter-turn. This makes the slot
    // match the shown crop, so k comes out close to 1.
    val out = Bitmap.createBitmap(if (rotated) dh else dw, if (rotated) dw else dh, Bitmap.Config.ARGB_8888)
    val slot = android.graphics.Rect(0, 0, out.width, out.height)
    val draw = framedDraw(
        Rect(0f, 0f, raw.width.toFloat(), raw.height.toFloat()),
        Rect(0f, 0f, slot.width().toFloat(), slot.height().toFloat()),
        applied,
    )
    val canvas = android.graphics.Canvas(out)
    canvas.clipRect(0f, 0f, slot.width().toFloat(), slot.height().toFloat())
    // These transforms are applied in the same order as the nesting in drawFramed, so both paths
    // place pixels alike.
    if (draw.flipH) {
        canvas.scale(-1f, 1f, draw.pivot.x, draw.pivot.y)
    }
    canvas.rotate(draw.angle, draw.pivot.x, draw.pivot.y)
    canvas.scale(draw.cover, draw.cover, draw.pivot.x, draw.pivot.y)
    canvas.rotate(draw.degrees, draw.pivot.x, draw.pivot.y)
    canvas.drawBitmap(
        raw,
        android.graphics.Rect(
            draw.srcOffset.x, draw.srcOffset.y,
            draw.srcOffset.x + draw.srcSize.width, draw.srcOffset.y + draw.srcSize.height,
        ),
        android.graphics.Rect(
            draw.dstOffset.x, draw.dstOffset.y,
            draw.dstOffset.x + draw.dstSize.width, draw.dstOffset.y + draw.dstSize.height,
        ),
        Paint(Paint.FILTER_BITMAP_FLAG),
    )
    return out
}

@Composable
fun ClipPicture(
    picture: ImageBitmap,
    clip: Clip,
    frames: ClipFrames,
    modifier: Modifier = Modifier,
) {
    // Keyed on everything the clip's frame depends on, so a recycled tile never keeps another clip's flow.
    val frame by remember(frames, clip.key, thumbnailAngle(clip)?.cameraId, clip.startedWallEpochMs, clip.fileImport, clip.notUploaded) {
        // The initial value from now() gives the first composition its framing immediately instead
        // of drawing unframed until the flow emits.
        frames.of(clip)
    }.collectAsState(frames.now(clip))
    // Counts compositions per clip while counting is switched on.
    SideEffect {
        // This runs after every successful composition, so each recomposition of a clip adds one
        // to its count.
        if (ClipPictureCompositions.enabled) {
            ClipPictureCompositions.counts.merge(clip.key, 1, Int::plus)
        }
    }
    FramedPicture(picture, frame, modifier)
}

@Composable
fun CameraPicture(
    picture: ImageBitmap,
    clip: Clip,
    cameraId: String,
    frames: ClipFrames,
    modifier: Modifier = Modifier,
) {
    // The keys include cameraId, so one tile switching cameras gets a fresh flow.
    val frame by remember(frames, clip.key, cameraId, clip.startedWallEpochMs, clip.fileImport, clip.notUploaded) {
        frames.of(clip, cameraId)
    }.collectAsState(frames.now(clip, cameraId))
    FramedPicture(picture, frame, modifier)
}

/**
 * Fills the available space with [picture]: centre-cropped when there is no [frame],
 * otherwise drawn through [drawFramed].
 */
@Composable
fun FramedPicture(
    picture: ImageBitmap,
    frame: ClipFrame?,
    modifier: Modifier = Modifier,
) {
    if (frame == null) {
        // With no frame, the picture is only centre-cropped: no turn, spin or mirror is applied.
        Image(picture, null, modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    } else {
        Canvas(modifier.fillMaxSize().clipToBounds()) {
            val slot = Rect(0f, 0f, size.width, size.height)
            drawFramed(
                picture,
                framedDraw(Rect(0f, 0f, picture.width.toFloat(), picture.height.toFloat()), slot, frame),
                slot,
            )
        }
    }
}
