/*
 * Computes where a video picture sits inside a stage area and which part of it is visible, and
 * draws a thirds grid over that part. pictureBox clamps the zoom scale to 1..MAX_ZOOM, then either
 * hands angle-zero square crops to zoomCropBox once the source aspect is known, or sizes a rotated
 * and cropped base rect, scales it and shifts it by a clamped pan. Both paths return the picture
 * rect, a frame rect, the stage clip, their intersection and the factor that would make the
 * picture cover the stage. stackedPaneAreas splits an area into equal panes along its longer or
 * equal side.
 */
package video.pose.app.ui.album.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import video.pose.app.album.ClipFrame
import video.pose.app.ui.album.FrameTransform
import video.pose.app.ui.album.PlaybackViewport
import video.pose.app.ui.album.contentRect
import video.pose.app.ui.album.panLimit
import video.pose.app.ui.album.thirdsLines
import video.pose.app.ui.theme.PoseTokens

/**
 * 画面在舞台内的成像几何.
 */
data class PictureBox(
    val picture: Rect,
    val frame: Rect,
    val clip: Rect,
    val visible: Rect,
    val fillScale: Float,
    val zoomCrop: Boolean = false,
) {
    /** 可见区域是否与非空的 [clip] 完全一致. */
    val fills: Boolean get() = visible == clip && !clip.isEmpty
}

/** 画面最大倍率の既定（画面の5倍）。 */
const val MAX_ZOOM = 5f

/** 1:1 として扱う幅・高さの許容差（0〜1 の比率の差）。 */
const val ZOOM_CROP_TOLERANCE = 0.01

/** 画面のクロップが拡大実行（1:1）か。 */
fun isZoomCrop(frame: ClipFrame?): Boolean {
    if (frame == null) return false
    val crop = frame.crop ?: return false
    // Square here means equal fractions of source width and height, not equal pixels; widthK 500
    // with heightK 509 passes, 500 with 520 fails.
    if (crop.heightK <= 0 || crop.widthK <= 0) return false
    val w = crop.widthK / 1000.0
    val h = crop.heightK / 1000.0
    return frame.angle == 0 && !crop.isWhole && abs(w - h) < ZOOM_CROP_TOLERANCE
}

/**
 * 表示領域 [areaWidth]×[areaHeight] に動画(比 [sourceAspect])を収めた幾何を返す。
 *
 * 1:1 の拡大クロップは [zoomCropBox] へ分岐し、それ以外は回転・クロップ後の寸法を
 * [zoom] の倍率と移動で置く。frame と sourceAspect が揃うまでは非回転の contentRect で置く。
 */
fun pictureBox(
    areaWidth: Float,
    areaHeight: Float,
    sourceAspect: Float?,
    frame: ClipFrame?,
    zoom: PlaybackViewport = PlaybackViewport(),
): PictureBox {
    val w = areaWidth.coerceAtLeast(0f)
    val h = areaHeight.coerceAtLeast(0f)
    val clip = Rect(0f, 0f, w, h)
    // A zero or negative area still yields a box, with an empty visible rect and fill scale 1.
    if (w <= 0f || h <= 0f) return PictureBox(clip, clip, clip, Rect.Zero, 1f)

    // Scales below 1 are raised to 1, so the picture never shrinks below its fitted size.
    val scale = zoom.scale.coerceIn(1f, MAX_ZOOM)

    // 1:1 拡大クロップは動画の実アスペクトが出揃った後だけ専用の幾何へ分岐する
    if (sourceAspect != null && sourceAspect > 0f && isZoomCrop(frame)) {
        // frame is non-null here because isZoomCrop returned true.
        return zoomCropBox(w, h, sourceAspect, frame!!, scale, zoom.x, zoom.y)
    }

    val base = contentRect(w, h, sourceAspect)
    val baseSize = if (frame != null && sourceAspect != null) {
        // 回転・クロップ後の寸法
        val t = FrameTransform(w, h, base, frame.rotation, frame.crop)
        t.width to t.height
    } else {
        base.width to base.height
    }
    val baseW = baseSize.first
    val baseH = baseSize.second

    // Pan offsets are clamped to ±panLimit on each axis before being added to the area centre.
    val lx = panLimit(baseW, w, scale)
    val ly = panLimit(baseH, h, scale)
    val cx = w / 2f + zoom.x.coerceIn(-lx, lx)
    val cy = h / 2f + zoom.y.coerceIn(-ly, ly)
    val rw = baseW * scale
    val rh = baseH * scale
    val picture = Rect(cx - rw / 2f, cy - rh / 2f, cx + rw / 2f, cy + rh / 2f)
    // Extra factor needed to cover the stage, never below 1; a 400×300 area with a 400×225 picture
    // gives max(1, 1, 1.33) = 1.33.
    val coverScale = if (rw <= 0f || rh <= 0f) 1f else max(1f, max(w / rw, h / rh))
    // On this path the frame rect is the picture itself.
    return PictureBox(picture, picture, clip, visibleIn(picture, clip), coverScale)
}

/**
 * An empty overlap is normalised to Rect.Zero.
 */
private fun visibleIn(picture: Rect, clip: Rect): Rect =
    picture.intersect(clip).takeIf { !it.isEmpty } ?: Rect.Zero

/** 1:1 拡大実行の幾何。クロップ枠を画面へ収めた倍率に [scale] を掛け、クロップ中心を画面中心から
 *  [panX],[panY] 動かした位置へ置く（はみ出さないよう画面内へ寄せる）。 */
private fun zoomCropBox(
    w: Float,
    h: Float,
    aspect: Float,
    frame: ClipFrame,
    scale: Float,
    panX: Float,
    panY: Float,
): PictureBox {
    val crop = frame.crop!!
    // Units set the source height to 1 and width to the aspect; rotation % 2 == 1, such as 1 or 3,
    // swaps the shown width and height.
    val quarter = frame.rotation % 2 == 1
    val srcW = aspect
    val srcH = 1f
    val shownW = if (quarter) srcH else srcW
    val shownH = if (quarter) srcW else srcH

    // クロップ中心（元動画座標）を回転後の表示座標へ写す
    val x = (crop.leftK + crop.widthK / 2f) / 1000f * srcW
    val y = (crop.topK + crop.heightK / 2f) / 1000f * srcH
    var (cx, cy) = when (frame.rotation) {
        1 -> (srcH - y) to x
        2 -> (srcW - x) to (srcH - y)
        3 -> y to (srcW - x)
        else -> x to y
    }
    // The flip mirrors the centre within the shown width after rotation.
    if (frame.flipH) cx = shownW - cx

    // On quarter turns the crop's height becomes its shown width and vice versa.
    val cw = if (quarter) crop.heightK / 1000f * srcH else crop.widthK / 1000f * srcW
    val ch = if (quarter) crop.widthK / 1000f * srcW else crop.heightK / 1000f * srcH
    // Fits the crop region into the stage, then applies zoom: stage 400×400, aspect 2, widthK and
    // heightK 500 give cw 1, ch 0.5 and k = min(400, 800) = 400, so the picture is 800×400.
    val k = min(w / cw, h / ch) * scale
    val pw = shownW * k
    val ph = shownH * k
    val left = zoomCropPlace(k, pw, w, cx, panX)
    val top = zoomCropPlace(k, ph, h, cy, panY)
    val picture = Rect(left, top, left + pw, top + ph)
    // The crop region in stage coordinates becomes the box's frame, unlike the other path.
    val region = Rect(
        left + (cx - cw / 2f) * k,
        top + (cy - ch / 2f) * k,
        left + (cx + cw / 2f) * k,
        top + (cy + ch / 2f) * k,
    )
    val coverScale = max(1f, max(w / pw, h / ph))
    val clip = Rect(0f, 0f, w, h)
    return PictureBox(picture, region, clip, visibleIn(picture, clip), coverScale, zoomCrop = true)
}

/** 一軸の開始位置。画面より大きければ要求位置から画面を覆う範囲へ寄せ、小さければ中央に置く。 */
private fun zoomCropPlace(k: Float, size: Float, area: Float, centre: Float, pan: Float): Float {
    val start = area / 2f - centre * k + pan  // クロップ中心を画面中心＋pan に置く開始位置
    // Large pictures are clamped so no gap opens at either edge; smaller ones are centred and pan
    // is ignored. With area 400, size 800, centre 1, k 400, pan 0: start = 200 − 400 = −200,
    // inside [−400, 0].
    return if (size >= area) start.coerceIn(area - size, 0f) else (area - size) / 2f
}

/**
 * [areaWidth]×[areaHeight] を縦向きなら上から、横向きなら左から [count] 等分した領域矩形列
 * （[gap]＝px の隙間込み）。
 */
fun stackedPaneAreas(areaWidth: Float, areaHeight: Float, count: Int, gap: Float = 0f): List<Rect> {
    if (count <= 0 || areaWidth <= 0f || areaHeight <= 0f) return emptyList()
    // Square areas stack vertically.
    val vertical = areaHeight >= areaWidth
    val main = if (vertical) areaHeight else areaWidth
    // Gaps come off first and cells never go negative; length 100, count 3, gap 10 gives cells
    // 26.67 at offsets 0, 36.67, 73.33.
    val cell = ((main - gap * (count - 1)).coerceAtLeast(0f)) / count
    return (0 until count).map { i ->
        val o = i * (cell + gap)
        if (vertical) Rect(0f, o, areaWidth, o + cell) else Rect(o, 0f, o + cell, areaHeight)
    }
}

/** 可視領域 [visible] に3分割グリッドを描く。 */
@Composable
fun PictureGridOverlay(visible: Rect, modifier: Modifier = Modifier) {
    if (visible.isEmpty) return
    Canvas(modifier.fillMaxSize()) {
        for ((from, to) in thirdsLines(visible)) {
            // The wide casing is drawn first so the thin halo sits on top.
            drawLine(PoseTokens.DrawingCasing, from, to, strokeWidth = 3.5f)
            drawLine(PoseTokens.DrawingHalo, from, to, strokeWidth = 1.5f)
        }
    }
}
