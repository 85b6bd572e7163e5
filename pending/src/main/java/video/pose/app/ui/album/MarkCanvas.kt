package video.pose.app.ui.album

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import video.pose.app.album.ClipReviewMark
import video.pose.app.album.MarkAudio
import video.pose.app.album.MarkDrawing
import video.pose.app.album.RunMark
import video.pose.app.ui.t

private const val BLACK = 5

const val MARK_TEXT_MAX_BYTES = 65536

// A diagonal line glyph (a slash).
private val LineIcon: ImageVector = ImageVector.Builder(
    "Line", 24.dp, 24.dp, 24f, 24f,
).addPath(
    addPathNodes("M18.29 4.29a1 1 0 0 1 1.42 1.42L5.71 19.71a1 1 0 0 1-1.42-1.42z"),
    pathFillType = PathFillType.NonZero,
    fill = SolidColor(Color.Black),
).build()


/** The displayed video inside the stage box: object-fit contain, centered. A missing or
 *  non-positive aspect keeps the whole box. */
fun contentRect(boxWidth: Float, boxHeight: Float, aspect: Float?): ContentRect {
    val ok = aspect != null && aspect > 0f
    val w = if (ok) minOf(boxWidth, boxHeight * aspect) else boxWidth
    val h = if (ok) minOf(boxHeight, boxWidth / aspect) else boxHeight
    return ContentRect((boxWidth - w) / 2, (boxHeight - h) / 2, w, h)
}

/** Maps a touch on the stage to content units: undoes the viewport zoom and pan, the optional
 *  horizontal mirror, the display calibration and the frame transform. */
fun touchToContent(x: Float, y: Float, size: IntSize, rect: ContentRect, viewport: PlaybackViewport,
                   frame: FrameTransform? = null,
                   calibration: CameraDisplayCalibration? = null,
                   flipH: Boolean = false): Pair<Int, Int> {
    val pivotX = size.width / 2f
    val pivotY = size.height / 2f
    val xl = (x - pivotX - viewport.x) / viewport.scale + pivotX
    val x2 = if (flipH) 2f * pivotX - xl else xl
    val y2 = (y - pivotY - viewport.y) / viewport.scale + pivotY
    val upright = calibration
        ?.takeIf { !it.isIdentity() }
        ?.toBase(Offset(x2, y2))
        ?: Offset(x2, y2)
    val layer = frame?.toLayer(upright.x, upright.y)
    val sx = layer?.x ?: upright.x
    val sy = layer?.y ?: upright.y
    val cx = if (rect.width > 0f) (sx - rect.left) / rect.width else 0f
    val cy = if (rect.height > 0f) (sy - rect.top) / rect.height else 0f
    return MarkDrawing.unit(cx) to MarkDrawing.unit(cy)
}

/** Content-box unit -> overlay coords. */
fun contentToLayer(nx: Int, ny: Int, rect: ContentRect): Offset = Offset(
    rect.left + nx / 1000f * rect.width,
    rect.top + ny / 1000f * rect.height,
)

/** Legacy clip marks followed by the shared run marks, each shared mark projected onto a clip mark. */
fun mergedMarks(
    legacy: List<ClipReviewMark>,
    shared: List<RunMark>,
    place: (ClipReviewMark) -> Long,
): List<MarkAt> =
    legacy.map { MarkAt(it, place(it)) } +
        shared.map { mark ->
            val projection = ClipReviewMark(
                mark.id, mark.cameraId, mark.streamId, mark.sourcePtsUs, mark.text,
            )
            MarkAt(projection, place(projection), mark)
        }

/** Any shared mark may be removed. */
fun canRemoveShared(creator: String, rider: String, self: String, accountDevices: Set<String>): Boolean = true

/** A mark's note text; a blank note with a voice recording shows the recording's length instead. */
fun markNoteWords(text: String, audio: MarkAudio?, transcribing: Boolean): String = when {
    text.isNotBlank() -> text
    audio == null -> text
    transcribing -> "${markVoiceLength(audio.durationMs)} · ${t("Transcribing…", "识别中…")}"
    else -> markVoiceLength(audio.durationMs)
}

/** A marker's visible label: `⚑ time · text`; shared marks also carry their creator and
 *  sync state. */
fun markCaptionText(
    at: MarkAt,
    origin: Long,
    name: (String) -> String,
    words: (RunMark) -> String = { it.text },
): String {
    val rel = preciseMediaTime((at.ms ?: 0L) - origin)
    val shared = at.shared
    return if (shared != null) {
        val text = words(shared).ifBlank { t("Time mark", "时间标记") }
        val who = name(shared.creator)
        val pending = when {
            shared.failed -> t(" · Not shared", " · 未共享")
            shared.pending -> t(" · syncing", " · 待同步")
            else -> ""
        }
        "⚑ $rel · $who · $text$pending"
    } else {
        val text = at.mark.text.ifBlank { t("Time mark", "时间标记") }
        t("⚑ {time} · {text}", "⚑ {time} · {text}", "time" to rel, "text" to text)
    }
}

/** The scale applied to drawings: the viewport zoom combined with the frame and calibration scales. */
fun drawingScale(viewport: PlaybackViewport, frame: FrameTransform?, calibration: CameraDisplayCalibration? = null): Float =
    viewport.scale * (frame?.scale ?: 1f) * (calibration?.scale ?: 1f)
