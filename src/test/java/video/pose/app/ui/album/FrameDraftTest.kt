package video.pose.app.ui.album

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.app.album.CropRect

/** Framing a shot: a preset's ratio holds through drags, on the picture and as the rotated picture shows it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FrameDraftTest {
    private val aspect = 16f / 9

    @Test
    fun aPresetKeepsItsRatioInsideThePictureThroughACornerDrag() {
        val square = FrameDraft().preset(FramePreset.SQUARE, aspect)
        assertEquals(FramePreset.SQUARE, square.chip(aspect))
        val dragged = square.drag(square.crop, FrameHandle.BOTTOM_RIGHT, 400f, 50f, aspect)
        val c = dragged.crop
        assertTrue(c.leftK + c.widthK <= CropRect.FULL_K && c.topK + c.heightK <= CropRect.FULL_K)
        assertEquals(FramePreset.SQUARE, dragged.chip(aspect))
        // The frame saved is the drawn crop; a whole picture saves nothing.
        assertEquals(c, dragged.frame()!!.crop)
        assertTrue(FrameDraft().isWhole)
    }

    @Test
    fun aQuarterTurnReadsThePresetInDisplayedOrientation() {
        // A 9:16 cut of a picture that shows as portrait once turned (displayed aspect 9:16).
        val turned = FrameDraft().rotate()
        val portrait = turned.preset(FramePreset.SQUARE, 9f / 16)
        assertEquals(FramePreset.SQUARE, portrait.chip(9f / 16))
        // Stored crop space is the unturned picture: the square's wide side lies along stored height.
        assertTrue(portrait.crop.heightK > portrait.crop.widthK)
    }
}
