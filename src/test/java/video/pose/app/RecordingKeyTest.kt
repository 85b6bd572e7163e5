package video.pose.app

import android.content.Intent
import android.media.VolumeProvider
import android.media.session.MediaSession
import android.os.Looper
import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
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

    @Test fun theScreenOffKeyBeginsTheRunOnAVolumeRaiseOnlyAndOncePerPress() {
        run.launch()
        run.until { run.graph.rider.value != null }
        val rider = run.graph.rider.value!!
        run.call { rider.choose(run.graph.existingMount()!!.deviceId).join() }
        run.until { rider.view.value.canBegin }
        run.background()
        // The service connected and the screen turned off: the key's media session takes the volume keys.
        val service = Robolectric.buildService(RecordingKeyService::class.java).create().get()
        RecordingKeyService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        run.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        fun field(of: Any, name: String): Any? = generateSequence<Class<*>>(of.javaClass) { it.superclass }
            .firstNotNullOf { c -> runCatching { c.getDeclaredField(name) }.getOrNull() }.apply { isAccessible = true }.get(of)
        val volume = field(field(field(service, "screenOff")!!, "session") as MediaSession, "mVolumeProvider") as VolumeProvider
        // Volume down presses nothing. Volume up, held so that it repeats every 100 ms of the clock: one press, which
        // begins the run and nothing more.
        volume.onAdjustVolume(-1)
        volume.onAdjustVolume(1)
        var repeatsWhileActive = 0
        val end = System.currentTimeMillis() + 30_000
        while (repeatsWhileActive < 3) {
            check(System.currentTimeMillis() < end) { "timed out" }
            if (rider.view.value.runActive) repeatsWhileActive++
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            volume.onAdjustVolume(1)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The repeats while the run went on were no second press: nothing asked it to end.
        assertTrue(!rider.view.value.endRequested && rider.view.value.endReason != IntervalEndReason.RIDER_END)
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
