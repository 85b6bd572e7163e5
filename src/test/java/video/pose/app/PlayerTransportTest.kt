package video.pose.app

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel31
import android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
import android.media.MediaFormat
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import video.pose.app.album.AlbumCopyWorker

/**
 * The clip player's transport (a kept take sought, stepped a frame and zoomed), its copy page for a take not on this phone,
 * and a call recording's open progress.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PlayerTransportTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private fun described(label: String): SemanticsNode? =
        run.nodes().firstOrNull { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** The seek bar's position, in ms of the take; null while no take plays. */
    private fun position(): Float? = described("Seek")?.config?.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current

    private fun pictureX() = run.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "clip-stage-picture" }.positionInRoot.x

    /** The take's tile in the Media tab's album, tapped. */
    private fun openTake() {
        run.until { "Media" in run.text() }
        run.clickLast("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
    }

    @Test fun aKeptTakeIsSoughtSteppedAFrameAndZoomed() {
        run.riderRun(copied = true, decodable = true)
        openTake()
        run.until { position() != null }
        // A point chosen on the seek bar, then back 5 s (to the take's start: it is 100 ms long).
        described("Seek")!!.config[SemanticsActions.SetProgress].action!!(90f)
        run.until { position() == 90f }
        run.click("Back 5 seconds")
        run.until { position() == 0f }
        // A frame forward and back (the take at 30 frames a second), paused.
        run.click("Step forward one frame")
        run.until { position() == 33f }
        run.click("Step back one frame")
        run.until { position() == 0f }
        // Zoomed in, the picture grows about its centre; zoomed out, it is whole again.
        val whole = pictureX()
        run.click("Zoom in")
        run.until { described("Zoom 1.3×") != null }
        assertTrue(pictureX() < whole)
        run.click("Zoom out")
        run.until { described("Zoom 1.3×") == null }
        assertEquals(whole, pictureX())
    }

    @Test fun aLetterboxedTakeIsOfferedFillWhichZoomsItToTheStagesWidth() {
        // The take is square (64x64), so the 16:9 stage shows it with bars at its sides. The host's AVC decoder hands each
        // sample on as a frame, and the host gives the picture's TextureView its surface, so the player learns the size.
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(false)
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = AVCProfileBaseline; level = AVCLevel31 }))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
        MediaCodecUtil.clearDecoderInfoCache()
        run.riderRun(copied = true, decodable = true)
        openTake()
        run.until { textureView() != null }
        textureView()!!.let { it.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), it.width, it.height) }
        run.until { "Fill" in run.text() }
        run.click("Fill")
        run.until { described("Zoom 1.8×") != null && "Fill" !in run.text() }
    }

    private fun textureView(): TextureView? = run.roots.firstNotNullOfOrNull { textureView(it.view) }

    private fun textureView(view: View): TextureView? = view as? TextureView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { textureView(g.getChildAt(it)) } }

    @Test fun aTakeNotOnThisPhoneIsFetchedOnItsCopyPageAndThenPlays() {
        // The copy page's bar runs without end: frames come as the looper's clock is idled.
        ShadowChoreographer.setPaused(true)
        val (me, cam) = run.riderRun()
        run.uploaded(me, cam, "cam1", decodable = true)
        openTake()
        // The page asks for the copy and shows its progress; the copy worker's slice (as the system runs it) keeps it.
        run.until { "Downloading" in run.text() && described("Back to Albums") != null }
        val mount = run.graph.existingMount()!!
        run.until { run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") } != null }
        run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }
        run.until { position() != null && described("Back to Albums") == null }
    }

    @Test fun aCallsRecordingShowsItsOpenProgress() {
        val (_, cam) = run.riderRun()
        val (_, span) = run.recordedCall(cam, run.inCamChannel(cam))
        // The replay renderer reports the span's render under way; the player opening the recording shows it, and once
        // the render ends with nothing to play, says so.
        run.server.calls.render(span, 40)
        run.until { "Media" in run.text() }
        run.clickLast("Media")
        run.until { "Call" in run.text() }
        run.click("Call")
        run.until { "Processing shared video 40%" in run.text() }
        run.server.calls.render(span, null)
        run.until { "This take isn’t on this phone yet." in run.text() }
    }
}
