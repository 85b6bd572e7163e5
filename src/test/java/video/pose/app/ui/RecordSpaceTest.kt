package video.pose.app.ui

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.album.AlbumCopyRow
import video.pose.app.interval.TrustedPeerRow

/** The Record tab on a phone whose storage is full: this phone's camera refuses the run, and Free up space makes room. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecordSpaceTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun freeUpSpaceOnAFullPhoneEvictsTheAlbumsKeptCopy() {
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Frames come as the looper's clock is idled: the record page animates without end.
        ShadowChoreographer.setPaused(true)
        // 1 GiB with 64 MiB left, less than a recording's reserve: the camera's own looks find nothing to free.
        ShadowStatFs.registerStats("/", 262_144, 16_384, 16_384)
        run.signedOut()
        run.until { "Record" in run.text() || "Continue without an account" in run.text() }
        if ("Record" !in run.text()) run.click("Continue without an account")
        run.until { "Record" in run.text() }
        run.click("Record")
        run.until { "This device" in run.text() }
        run.click("This device")
        run.until { run.graph.existingCaptureController()?.attached == true && run.graph.albumParts != null }
        run.until { runCatching { tapShutter() }.isSuccess }
        // The camera has no reserve for the run: it fails it as full storage, which the page offers to free.
        run.until(30_000) { "Free up space" in run.text() }
        // A kept copy of a camera's take comes after the camera looked; Free up space evicts it past the room's backoff.
        val mount = run.graph.existingMount()!!
        val owner = mount.deviceId
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow("cam1", "spki", "ltk", "android", "Garage phone", "ex1", 1L)) }
        run.call { mount.db.albumDao().putCopy(AlbumCopyRow(owner, "s1", "r1", "cam1", "OFFLINE", null, true, "ex1", 1L, 1L, 0, null, 0L,
            null, false, false, null, "{}", null)) }
        run.click("Free up space")
        run.until { run.call { mount.db.albumDao().copy(owner, "s1", "r1", "cam1") }?.state == "NONE" }
    }

    /** Taps the shutter while it offers Record. */
    private fun tapShutter() {
        val button = run.nodes().first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Record") }
        checkNotNull(generateSequence(button) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action).invoke()
    }
}
