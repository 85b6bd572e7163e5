/*
 * Drives the nearby lab broadcast against an enrolled, running app and checks each command by
 * reading the live graph afterwards. Delivery happens after sendBroadcast returns, so every step
 * polls with run.until instead of asserting at once. The steps build on each other: a mode switch,
 * an accepted read width of 1, then a refused width of 3. The refusal's log line is awaited before
 * the unchanged width is asserted.
 */
package video.pose.app.lab

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.album.nearby.NearbyAlbumSource

/** The nearby lab broadcast switches the running app's nearby album source and the album's cloud read width. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class LabNearbyReceiverTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /**
     * Every extra is put as a String, so the read width travels as text such as "1".
     */
    private fun send(vararg extras: Pair<String, String>) {
        val intent = Intent("video.pose.app.lab.NEARBY").setPackage(run.app.packageName)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        run.app.sendBroadcast(intent)
    }

    @Test fun theSwitchesReachTheNearbySourceAndTheCopies() {
        run.enrolled()
        // Both objects are built some time after enrolment, and the steps below dereference them
        // with !!.
        run.until { run.graph.existingNearby() != null && run.graph.albumParts != null }
        send("cmd" to "mode", "mode" to "FORBID")
        run.until { run.graph.existingNearby()!!.source.mode == NearbyAlbumSource.Mode.FORBID }
        send("cmd" to "cos-reads", "on" to "1")
        run.until { run.graph.albumParts!!.copies.readSlots == 1 }
        // 3 falls outside what the logged reason on_is_1_or_2 allows, so it must be refused.
        send("cmd" to "cos-reads", "on" to "3")
        run.until { ShadowLog.getLogsForTag("PoseNearby").any { it.msg == "lab cmd=cos-reads result=refused reason=on_is_1_or_2" } }
        // Read only after the refusal line appears, so the receiver has finished with the 3 and
        // the width must still be 1.
        assertEquals(1, run.graph.albumParts!!.copies.readSlots)
    }
}
