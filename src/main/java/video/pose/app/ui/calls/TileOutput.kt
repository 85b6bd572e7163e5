/*
 * Wraps a SurfaceTexture in a Surface, caps its buffer size and density, and reports it to the
 * CallHost as a CallRenderTarget tagged with the given generation. The constructor runs resize
 * once, so the buffer is sized before any send. send forwards the current size, density and tile
 * data only when the target differs from the last one forwarded. close sends a target with no
 * surface for the same id, releases the Surface, and makes later send calls do nothing.
 */
package video.pose.app.ui.calls

import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.Surface
import video.pose.app.calls.CallHost
import video.pose.app.calls.CallRenderTarget
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Render surface for a call tile, sized within fixed limits and published to the native host. */
internal class TileOutput(
    private val host: CallHost,
    private val generation: Long,
    private val texture: SurfaceTexture,
    width: Int,
    height: Int,
    private val dpi: Int,
) {
    // Unique per output, seeded by elapsed time and kept across resizes.
    private val id = ids.updateAndGet { max(it + 1, SystemClock.elapsedRealtimeNanos()) }
    private val surface = Surface(texture)
    private var w = 1
    private var h = 1
    private var density = dpi
    private var last: CallRenderTarget? = null
    private var closed = false
    init { resize(width, height) }

    fun resize(width: Int, height: Int) {
        // Scale is at most 1 and keeps both the longer side within 1280 and the area within
        // 921600; for example, 1920x1080 gives 1280/1920 ≈ 0.667 and sqrt(921600/2073600) ≈ 0.667,
        // so the result is 1280x720.
        val scale = minOf(
            1.0,
            min(
                1280.0 / maxOf(width, height, 1),
                sqrt(921600.0 / maxOf(1L, width.toLong() * height)),
            ),
        )
        w = (width * scale).roundToInt().coerceIn(1, 1280)
        h = (height * scale).roundToInt().coerceIn(1, 1280)
        // Rounding can push the product just over the area cap, so h is lowered to keep w*h at
        // most 921600.
        if (w * h > 921600) h = 921600 / w
        density = (dpi * scale).roundToInt().coerceIn(72, 640)
        texture.setDefaultBufferSize(w, h)
    }

    fun send(uids: List<Int>, big: Int?, main: Boolean, corner: String) {
        if (closed) return
        val next = CallRenderTarget(id, surface, w, h, density, uids, big, main, corner)
        // Skips the host call when the new target equals the previously sent one.
        if (next != last) {
            host.renderTarget(generation, next)
            last = next
        }
    }
    fun close() {
        if (closed) return
        closed = true
        // Sends a target with the same id and no surface before the Surface is released.
        host.renderTarget(generation, CallRenderTarget(id, null))
        surface.release()
    }
    companion object { val ids = AtomicLong() }
}
