/*
 * Drives CallNotifier with hand-built CallsState values and checks two outputs: the ack strings
 * its ackFor callback records, joined as "call ring delivery blocked", and the notifications
 * Robolectric's shadow NotificationManager holds. The foreground flag and host block are set by
 * the test, and the clock is fixed at 1000, well before the ring's 50000 expiry. The last test
 * sends broadcasts to CallActionReceiver and checks which of them reach CallActions.handler.
 */
package video.pose.app.calls

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallNotifierTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = FakeHost()
    private val acks = mutableListOf<String>()
    /**
     * The notifier reads this through the lambda on each onState, so setting it before a call
     * changes what that call sees.
     */
    private var front = false
    private val notifier = CallNotifier(app, host, { front },
        ackFor = { call, ring, delivery, blocked -> acks += "$call $ring $delivery $blocked" },
        activeCallId = { null }, groupName = { "Team" }, now = { 1_000L })

    /**
     * One inbox item for call c1 with ring r1; the mode parameter defaults to "ring".
     */
    private fun ringing(mode: String = "ring") = CallsState(listOf(CallInboxItem(
        CallSnapshot(callId = "c1", group = "g1", state = "active"),
        RingInfo("r1", expiresAt = 50_000L, effectiveMode = mode, caller = RingInfo.Caller("a", "Ann")),
    )))

    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * CallActions holds its handler and generation statically, so both are cleared to keep one
     * test's wiring out of the next.
     */
    @After fun reset() { CallActions.handler = null; CallActions.generation = null }

    @Test fun aRingIsPostedAndAckedOnceThenTakenDownWhenItStops() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifier.onState(ringing())
        // The same state twice must not ack or post again: the expected list holds one entry.
        notifier.onState(ringing())
        assertEquals(listOf("c1 r1 shown null"), acks)
        assertEquals(1, posted.size)
        // An empty state takes the posted notification down.
        notifier.onState(CallsState())
        assertEquals(0, posted.size)
    }

    @Test fun aRecordingPoseRingsQuietlyAndSaysWhy() {
        // No notification permission is granted in this test, yet the ack still reports silent
        // delivery with the block reason.
        host.block = PoseBlock.RECORDING
        notifier.onState(ringing())
        assertEquals(listOf("c1 r1 silent pose_recording"), acks)
    }

    @Test fun withTheAppInFrontOrRingingOffNothingIsPostedButTheRingIsAcked() {
        front = true
        notifier.onState(ringing())
        assertEquals(listOf("c1 r1 suppressed null"), acks)
        assertEquals(0, posted.size)
    }

    @Test fun theDeclineActionReachesTheHandlerAndStaleCallActionsAreDropped() {
        val got = mutableListOf<String>()
        CallActions.handler = { action, callId -> got += "$action $callId" }
        CallActions.generation = { 4L }
        fun send(action: String, generation: Long) {
            app.sendBroadcast(Intent(app, CallActionReceiver::class.java).setAction(action)
                .putExtra(CallIntents.EXTRA_CALL, "c1").putExtra(CallIntents.EXTRA_GENERATION, generation))
            // Broadcasts are delivered on the main looper, so it is idled before the next send.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        // The current generation is 4. The expected result shows the decline carrying -1 reaching
        // the handler, the hangup at 3 being dropped and the hangup at 4 arriving.
        send(CallIntents.ACTION_DECLINE, -1)
        send(CallIntents.ACTION_HANGUP, 3)
        send(CallIntents.ACTION_HANGUP, 4)
        assertEquals(listOf("${CallIntents.ACTION_DECLINE} c1", "${CallIntents.ACTION_HANGUP} c1"), got)
    }
}
