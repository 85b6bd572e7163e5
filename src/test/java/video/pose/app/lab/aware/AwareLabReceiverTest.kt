/*
 * Runs the Aware lab against Robolectric's Wi-Fi Aware shadow, set as available but never
 * answering an attach. It then reads the JSON-lines event log the lab writes. One acquire with a
 * 1000 ms deadline and max_fail 1 must log a timed-out iteration and a max-fail command failure. A
 * second acquire must then be refused because that attach is still pending. Events are matched as
 * quoted substrings rather than parsed.
 */
package video.pose.app.lab.aware

import android.app.Application
import android.content.Intent
import android.net.wifi.aware.WifiAwareManager
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWifiAwareManager

/** The Aware lab broadcast runs its command through the engine and logs each event. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AwareLabReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * getExternalFilesDir can return null, so the internal files directory is used instead.
     */
    private val log = File(app.getExternalFilesDir(null) ?: app.filesDir, "aware-lab/events.jsonl")

    /**
     * reset() clears the shadow's availability and detach settings after each test.
     */
    @After fun reset() = ShadowWifiAwareManager.reset()

    private fun broadcast(vararg extras: Pair<String, Any>) {
        val intent = Intent("video.pose.app.lab.AWARE").setPackage(app.packageName)
        // Int values keep their type and everything else is sent as a String, so deadline_ms and
        // max_fail arrive as Int extras.
        for ((k, v) in extras) if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString())
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A log not yet written reads as no events, so polling can begin before the lab writes
     * anything.
     */
    private fun lines(): List<String> = if (log.exists()) log.readLines() else emptyList()

    @Test fun anUnansweredAttachFailsTheIterationAndHoldsOffTheNextCommand() {
        val manager = app.getSystemService(WifiAwareManager::class.java)
        // Available, but the radio never answers the attach.
        Shadow.extract<ShadowWifiAwareManager>(manager).apply {
            setAvailable(true)
            setSessionDetached(false)
        }
        val key = "ab".repeat(32)
        broadcast("cmd" to "acquire", "role" to "publish", "lab_key" to key, "deadline_ms" to 1000, "max_fail" to 1)
        // A 15 000 ms cap on System.currentTimeMillis keeps the loop from hanging if the failure
        // never appears.
        val until = System.currentTimeMillis() + 15_000
        // The lab thread's deadlines run on the emulated clock.
        while (lines().none { "\"command_failed\"" in it } && System.currentTimeMillis() < until) {
            // Each pass moves the emulated clock 100 ms and sleeps 20 ms so the lab thread can
            // act; about ten passes cover the 1000 ms deadline.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val events = lines()
        // The message prints every event, so a failure shows what the lab did log.
        assertTrue(events.toString(), events.any { "\"iteration\"" in it && "\"ok\":false" in it && "\"reason\":\"timeout\"" in it })
        assertTrue(events.toString(), events.any { "\"command_failed\"" in it && "\"reason\":\"max-fail\"" in it })

        // The timed-out attach is still pending, so a new command is refused.
        broadcast("cmd" to "acquire", "role" to "subscribe", "lab_key" to key)
        // Read right after one looper idle with no polling, so the refusal must already be written
        // by then.
        assertTrue(lines().any { "\"refused\"" in it && "attach-pending" in it })
    }
}
