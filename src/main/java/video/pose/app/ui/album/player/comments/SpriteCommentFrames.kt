package video.pose.app.ui.album.player.comments

import android.graphics.Bitmap

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import video.pose.app.album.ClipFrame
import video.pose.app.ui.album.framedBitmap

/**
 * [CommentFrames] over one camera's thumbnail sprite: each comment moment maps
 * to a sprite cell, cropped and framed with [framedBitmap].
 */
@Stable
class SpriteCommentFrames(
    val sprite: ImageBitmap?,
    val cameraId: String?,
    val durationMs: Long,
    val cells: Int,
    val frame: ClipFrame?,
    private val msOf: (ThreadMoment) -> Long?,
    private val cache: FrameChipCache<ImageBitmap>,
) : CommentFrames {

    /**
     * Each call makes a new flow holding one value, and it never updates.
     */
    override fun resolve(
        key: VideoKey,
        moment: ThreadMoment,
        size: FrameSize,
    ): StateFlow<ThreadFrame> = MutableStateFlow(picture(moment))

    /**
     * The sprite cell for [moment], baked once per (camera, sprite, cell, frame)
     * via [cache]; unavailable for another camera, an empty sprite or a failed bake.
     */
    internal fun picture(moment: ThreadMoment): ThreadFrame {
        val sheet = sprite ?: return ThreadFrame.Unavailable
        // Rejecting cells <= 0 here also keeps bake from dividing by zero.
        if (moment.cameraId != cameraId || cells <= 0) return ThreadFrame.Unavailable
        val ms = msOf(moment) ?: return ThreadFrame.Unavailable
        val cell = chipCell(ms, durationMs, cells)
        val image = cache.getOrPut(
            FrameChipKey(cameraId, System.identityHashCode(sheet), cell, frame),
        ) { bake(sheet, cell, cells, frame) }
        return image?.let { ThreadFrame.Ready(it, moment.sourcePtsUs) } ?: ThreadFrame.Unavailable
    }

    companion object {
        private fun bake(
            sheet: ImageBitmap,
            cell: Int,
            cells: Int,
            frame: ClipFrame?,
        ): ImageBitmap? = runCatching {
            // Any failure while cropping or framing becomes null, which picture maps to
            // Unavailable.
            val full = sheet.asAndroidBitmap()
            // Integer division drops leftover pixels: 1000 px over 7 cells gives 142 px cells,
            // leaving the last 6 px unused.
            val width = full.width / cells
            if (width <= 0) return null
            val tile = Bitmap.createBitmap(full, cell * width, 0, width, full.height)
            val oriented = framedBitmap(tile, frame)
            // framedBitmap may return the tile itself, and recycling it then would free the
            // returned image.
            if (oriented !== tile && tile !== full) tile.recycle()
            oriented.asImageBitmap()
        }.getOrNull()
    }
}
