package video.pose.app

import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.interval.TrustedPeerRow
import video.pose.core.interval.IntervalEndReason
import video.pose.app.service.RecordingKeyService

/**
 * The recording key: through the RecordingKeyService accessibility service while the app is in the background, and
 * through MainActivity's window keys while the Record tab is on screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecordingKeyTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun volumeUpWhileTheAppIsAwayOpensTheRunOnTheChosenCamera() {
        run.launch()
        run.until { run.graph.rider.value != null }
        val rider = run.graph.rider.value!!
        val dao = run.graph.existingMount()!!.db.trustedPeerDao()
        run.call { dao.insert(TrustedPeerRow("cam-garage", "spki", "ltk", "android", "Garage phone", "ex1", 1L)) }
        run.until { "Offline (1)" in run.text() }
        // Choosing opens a session on the camera; closed again, the key's press is what opens it.
        run.call { rider.choose("cam-garage").join(); rider.close().join() }
        run.until { rider.view.value.canOpen }
        run.background()
        val service = Robolectric.buildService(RecordingKeyService::class.java).create().get()
        val onKey = RecordingKeyService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        assertTrue(onKey.invoke(service, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)) as Boolean)
        onKey.invoke(service, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        assertNotNull(run.graph.recordingKeyStart.value)
        run.until { !rider.view.value.canOpen }
    }

    @Test fun volumeUpOnTheRecordTabBeginsTheRunAndEndsIt() {
        val activity = run.launch()
        run.focus()
        run.until { run.graph.rider.value != null }
        val rider = run.graph.rider.value!!
        run.call { rider.choose(run.graph.existingMount()!!.deviceId).join() }
        run.until { rider.view.value.canBegin }
        run.click("Record")
        run.until { activity.windowKeys.handler != null }
        fun press() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
            activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_VOLUME_UP))
        }
        press()
        run.until(30_000) { rider.view.value.runActive }
        press()
        run.until(30_000) { !rider.view.value.runActive && rider.view.value.terminal != null }
        assertEquals(IntervalEndReason.RIDER_END, rider.view.value.endReason)
    }
}
