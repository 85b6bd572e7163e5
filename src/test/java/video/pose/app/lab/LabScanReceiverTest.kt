/*
 * Sends scan text through the scan lab broadcast and records what reaches
 * DisplayedScanner.onResult, the global callback of the scanner on screen. Only a non-blank wire
 * extra is passed on. Blank and missing extras are dropped, and so is anything sent while no
 * callback is set.
 */
package video.pose.app.lab

import android.app.Application
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.app.ui.scan.DisplayedScanner

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LabScanReceiverTest {
    private val seen = mutableListOf<String>()

    /**
     * onResult is a global, so it is cleared after each test.
     */
    @After fun reset() {
        DisplayedScanner.onResult = null
    }

    private fun broadcast(wire: String?) {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent("video.pose.app.lab.SCAN").setPackage(app.packageName).putExtra("wire", wire))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test fun theWireExtraReachesTheShownScannerAndNothingElseDoes() {
        DisplayedScanner.onResult = { seen += it }
        broadcast("posevideo://pair?d=abc")
        // Whitespace-only and then absent wire extras: neither may reach the callback.
        broadcast("  ")
        broadcast(null)
        assertEquals(listOf("posevideo://pair?d=abc"), seen)
        // With no scanner shown the injection is dropped.
        DisplayedScanner.onResult = null
        broadcast("posevideo://pair?d=late")
        // A size of 1 shows the late wire reached no one.
        assertEquals(1, seen.size)
    }
}
