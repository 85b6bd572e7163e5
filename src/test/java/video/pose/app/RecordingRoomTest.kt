/*
 * Fills the phone's album with one kept copy of run s1/r1 for camera cam1, makes "/" report little
 * free space, and wakes the capture controller. The test passes once the copy's stored state reads
 * NONE. The peer row for cam1 goes in first, so the copy names a camera the mount already trusts.
 */
package video.pose.app

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowStatFs
import video.pose.app.album.AlbumCopyRow
import video.pose.app.interval.TrustedPeerRow

/** A phone too full for a recording: the camera's storage check has the album's kept copies evicted to make room. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecordingRoomTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aFullPhoneEvictsTheAlbumsKeptCopyForTheCamera() {
        run.launch()
        // Both must be true before going on: the controller is the one woken below, and the album
        // parts must exist before its copy rows matter.
        run.until { run.graph.existingCaptureController()?.attached == true && run.graph.albumParts != null }
        val mount = run.graph.existingMount()!!
        val owner = mount.deviceId
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow("cam1", "spki", "ltk", "android", "Garage phone", "ex1", 1L)) }
        run.call { mount.db.albumDao().putCopy(AlbumCopyRow(owner, "s1", "r1", "cam1", "OFFLINE", null, true, "ex1", 1L, 1L, 0, null, 0L,
            null, false, false, null, "{}", null)) }
        // 1 GiB with 64 MiB left, less than a recording's reserve.
        ShadowStatFs.registerStats("/", 262_144, 16_384, 16_384)
        // The wake comes after the stats are registered, so whatever check it starts reads the low
        // free space.
        run.graph.existingCaptureController()!!.wake()
        // Each poll reads the row again inside run.call. The row stays, and only its state changes
        // to NONE.
        run.until { run.call { mount.db.albumDao().copy(owner, "s1", "r1", "cam1") }?.state == "NONE" }
    }
}
