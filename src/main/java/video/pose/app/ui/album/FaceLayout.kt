package video.pose.app.ui.album

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

// Pure geometry for the face pane.
object FaceLayout {
    /**
     * A layout outside this set falls through to the round-bubble arrangement used for "pip".
     */
    val layouts = setOf("pip", "pipSwapped", "split", "video", "face")
    /**
     * A corner outside this set lands bottom-right, because `bubbleAt` only tests for a leading
     * "t" and a trailing "l".
     */
    val corners = setOf("tl", "tr", "bl", "br")

    data class Rect(val x: Float, val y: Float, val w: Float, val h: Float)

    // Where every visible item sits; a pane that is not shown is `null`. `bubble` is the movable frame
    // placed in a corner, and `circle` asks for it to be drawn round.
    data class Panes(val video: Rect?, val face: Rect?, val bubble: Rect?, val circle: Boolean)

    // `aspect` is width/height of the source video; a non-finite or non-positive value falls back to 16:9.
    // Video sizes and offsets are rounded to whole pixels.
    fun rects(w: Float, h: Float, layout: String, corner: String, aspect: Float): Panes {
        val full = Rect(0f, 0f, w, h)
        val ar = if (aspect.isFinite() && aspect > 0f) aspect else 16f / 9f
        return when (layout) {
            "face" -> Panes(null, full, null, circle = false)
            // Portrait: the video fits the width, capped at 70 % of the height and centred horizontally,
            // with the face below it. Landscape: the video takes at most half the width, centred
            // vertically, with the face beside it.
            "split" -> if (h >= w) {
                // With w=1080, h=1920 and 16:9, the first cap gives 607.5 and the second gives
                // 1344, so vh=608. Then vw=min(1080, 1081)=1080, and the face gets the remaining
                // 1312 px below.
                val vh = minOf(w / ar, h * 0.70f).roundToInt().toFloat()
                val vw = minOf(w, (vh * ar).roundToInt().toFloat())
                Panes(Rect(((w - vw) / 2).roundToInt().toFloat(), 0f, vw, vh), Rect(0f, vh, w, h - vh), null, false)
            } else {
                // With w=1920, h=1080 and 16:9, vw=min(960, 1920)=960. That gives vh=540, placed
                // at y=270.
                val vw = minOf((w / 2).roundToInt().toFloat(), (h * ar).roundToInt().toFloat())
                val vh = minOf(h, (vw / ar).roundToInt().toFloat())
                Panes(Rect(0f, ((h - vh) / 2).roundToInt().toFloat(), vw, vh), Rect(vw, 0f, w - vw, h), null, false)
            }
            "video" -> Panes(full, null, null, circle = false)
            "pipSwapped" -> {
                // Subtracting 24 leaves a 12-unit margin on both sides. It is clamped at 0, so a
                // tiny area gives a zero-size frame rather than a negative one.
                val room = (minOf(w, h) - 24f).coerceAtLeast(0f)
                val bw = minOf(160f, room)
                val v = bubbleAt(corner, w, h, bw, minOf((bw / ar).roundToInt().toFloat(), room))
                Panes(v, full, v, circle = false)
            }
            else -> {
                // The same 12-unit margins apply here. The diameter is at most 96.
                val d = minOf(96f, (minOf(w, h) - 24f).coerceAtLeast(0f))
                val b = bubbleAt(corner, w, h, d, d)
                Panes(full, b, b, circle = true)
            }
        }
    }

    // The frame placed 12 units inside the given corner, kept within the area.
    private fun bubbleAt(corner: String, w: Float, h: Float, bw: Float, bh: Float): Rect {
        val left = corner.endsWith("l")
        val top = corner.startsWith("t")
        // Clamping to 0 keeps the frame from being placed at a negative offset when the area is
        // smaller than the frame plus its margin.
        return Rect(if (left) 12f else (w - bw - 12f).coerceAtLeast(0f), if (top) 12f else (h - bh - 12f).coerceAtLeast(0f), bw, bh)
    }

    // Aspect of the shown picture after cropping, swapped for an odd quarter-turn rotation.
    fun shownAspect(aspect: Float, rotation: Int, cropW: Float = 1f, cropH: Float = 1f): Float {
        // A non-positive cropH counts as 1. Example: 16:9 with cropW=0.5 gives 8:9, and rotation 1
        // turns that into 9:8.
        val shown = aspect * cropW / (if (cropH > 0f) cropH else 1f)
        return if (rotation % 2 == 1) 1f / shown else shown
    }

    // Nearest corner, decided by quadrant.
    fun corner(w: Float, h: Float, x: Float, y: Float): String =
        (if (y < h / 2) "t" else "b") + if (x < w / 2) "l" else "r"

    // Swaps pip and pipSwapped; other layouts are unchanged.
    fun swap(layout: String): String = when (layout) { "pip" -> "pipSwapped"; "pipSwapped" -> "pip"; else -> layout }

    // What the face player should do: dim the pane, play or hold, and optionally seek to a position.
    data class Follow(val dim: Boolean, val play: Boolean, val seek: Long?)

    // Outside the face slice the pane is dimmed and parked at its start or near its end. Inside it, the
    // player follows `playing` and is only seeked when it drifted 150 ms or more and the last seek is at
    // least a second old.
    fun follow(ms: Long, offset: Long, duration: Long, faceMs: Long, playing: Boolean, sinceSeek: Long): Follow {
        val na = ms - offset
        /**
         * This is the park position near the end, 40 ms before it and never below 0.
         */
        val fend = (duration - 40).coerceAtLeast(0L)
        return when {
            // Seek back only when not already at 0, so repeated calls do not keep seeking.
            na < 0L -> Follow(dim = true, play = false, seek = if (faceMs != 0L) 0L else null)
            na >= duration -> Follow(
                dim = true,
                play = false,
                seek = if (abs(faceMs - fend) > 50L) fend else null,
            )
            abs(faceMs - na) >= 150L && sinceSeek >= 1000L ->
                Follow(dim = false, play = playing, seek = na)
            else -> Follow(dim = false, play = playing, seek = null)
        }
    }
}

// Maps a stored layout to the face mode: pip, face and split show the face, anything else is audio only.
fun faceMode(v: String?): String = when (v) { "pip", "face", "split" -> "face"; else -> "audio" }

// Whether the face control should be offered: only with a front clip, not quarantined and not in watch mode.
fun faceButtonOffered(hasFront: Boolean, quarantined: Boolean, watch: Boolean): Boolean =
    hasFront && !quarantined && !watch
