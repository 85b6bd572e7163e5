package video.pose.app.ui.album

import androidx.compose.ui.graphics.Color
import video.pose.app.album.MarkDrawing

/**
 * The stacked passes a drawn mark is inked in, bottom-up.
 */
enum class InkPass {
    /** The white halo below everything. */
    HALO,

    /** The near-black casing. */
    CASING,

    /** The mark's own ink. */
    CORE,
    ;

    /**
     * This pass's stroke outset for [key] in dp from the centerline, or null to omit the pass.
     * Key 5 gets a narrower halo and no casing.
     */
    fun outsetDp(key: Int): Float? = when (this) {
        CORE -> 0f
        // Halo is drawn wider than the casing, so 1 dp of white shows outside it.
        HALO -> if (key == 5) 2.0f else 2.5f
        // Null tells the caller to skip this pass.
        CASING -> if (key == 5) null else 1.5f
    }

    /** This pass's ink for [key]: the key's own ink for the core, white for the halo and
     *  near-black for the casing. */
    fun colour(key: Int): Color = when (this) {
        CORE -> inkOf(key)
        HALO -> Color(0xFFFFFFFF)
        CASING -> Color(0xFF0B0F14)
    }
}

/**
 * A colour index outside 0..5 falls back to index 0.
 */
fun inkOf(colour: Int): Color = Color(MarkDrawing.COLOURS[if (colour in 0 until 6) colour else 0])
