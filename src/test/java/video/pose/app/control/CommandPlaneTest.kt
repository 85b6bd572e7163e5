/*
 * Runs three ControlPlanes in one JVM against the PoseBackend test server: a rider and two
 * cameras. Each is enrolled over HTTP and logs in to the realtime channel with a token fetched
 * through HttpControlBackend. The paired camera's sealKey returns ltk only for the rider, while
 * the second camera returns another key for any sender. The rider's notify of a STOP_RUN must
 * complete and reach the paired camera's onSealedCommand with its fields intact, and the second
 * camera's deferred must stay empty. newProcess clears AgoraRealtimeChannel's process-wide claim
 * by reflection before each phone is built and after each test.
 */
package video.pose.app.control

import android.app.Application
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.app.command.AgoraRealtimeChannel
import video.pose.core.command.CommandProjection
import video.pose.core.command.ControlCommandRecord
import video.pose.core.command.ControlPlane
import video.pose.core.command.HttpControlBackend
import video.pose.core.command.InternetControlFacts
import video.pose.core.command.ControlPlane.Leg
import video.pose.core.command.RealtimeLink
import video.pose.core.log.EventLog
import video.pose.core.util.Clock
import video.pose.stubs.server.PoseBackend

/**
 * The legacy command plane between two phones: each phone's ControlPlane logs in to RTM (the replacement in stubs/)
 * with the token the server grants, and a STOP_RUN the rider announces reaches the paired camera sealed with their
 * long-term key; a camera holding another key refuses it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommandPlaneTest {
    private val server = PoseBackend.start(0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val clock = object : Clock { override fun nowMillis() = System.currentTimeMillis() }
    /**
     * A fixed 32-byte key that the rider and the paired camera both return from sealKey.
     */
    private val ltk = ByteArray(32) { it.toByte() }

    /** Each phone is its own process, which holds the one RTM SDK claim; this JVM holds both. */
    private fun newProcess() =
        (AgoraRealtimeChannel::class.java.getDeclaredField("processClaim").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)

    /**
     * The claim is released after the server stops, so the next test can build its own channel.
     */
    @After fun stop() {
        scope.cancel()
        server.stop()
        newProcess()
    }

    /**
     * Enrolls a device with spki-<device> as its public key field and returns the token from the
     * reply.
     */
    private fun enroll(device: String): String {
        val c = URL("${server.url}/media/v4/devices").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"owner":"$device","publicKeySpki":"spki-$device"}""".toByteArray()) }
        return Json.parseToJsonElement(c.inputStream.use { it.readBytes().decodeToString() }).jsonObject["token"]!!.jsonPrimitive.content
    }

    /** One phone's plane, armed on [leg] for session s1, its realtime messages handed to the plane. */
    private fun phone(device: String, leg: Leg, key: (String) -> ByteArray?): ControlPlane {
        // The previous phone in this JVM still holds the claim, so it is cleared first.
        newProcess()
        val token = enroll(device)
        val channel = AgoraRealtimeChannel(RuntimeEnvironment.getApplication())
        // Realtime tokens come from HttpControlBackend.rtmToken, which authenticates with this
        // phone's enrollment token.
        val plane = ControlPlane(channel, device, HttpControlBackend("${server.url}/control/v4", { token })::rtmToken,
            clock, EventLog(device, clock) {})
        // Each incoming message is handed to the plane in a coroutine on the IO scope rather than
        // on the channel's calling thread.
        channel.onMessage = { name, text -> scope.launch { plane.onMessage(name, text) } }
        plane.sealKey = { key(it) }
        plane.observe(leg, InternetControlFacts("s1", internetPeers = 1, directPeers = 0, enabled = true))
        plane.start(scope)
        // Returns only once the link is CONNECTED with exactly one channel joined; otherwise until
        // throws after 15 seconds.
        until { plane.state.value.link == RealtimeLink.CONNECTED && plane.state.value.channelCount == 1 }
        return plane
    }

    /**
     * Polls done every 10 ms, idling the main looper on each pass so main-thread callbacks run;
     * check throws IllegalStateException once 15 seconds have passed.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun aStopTheRiderAnnouncesReachesThePairedCameraSealedAndNoOtherKeyOpensIt() {
        val opened = CompletableDeferred<CommandProjection>()
        val camera = phone("camera-device", Leg.CAMERA) { if (it == "rider-device") ltk else null }
        camera.onSealedCommand = { opened.complete(it) }
        val stranger = CompletableDeferred<CommandProjection>()
        // The second camera answers every sender with a key other than ltk, so it cannot open the
        // rider's seal.
        phone("other-camera", Leg.CAMERA) { ByteArray(32) }.onSealedCommand = { stranger.complete(it) }
        // The rider returns ltk for both cameras, so it has a key for each target of the command.
        val rider = phone("rider-device", Leg.RIDER) { if (it == "camera-device" || it == "other-camera") ltk else null }

        val now = clock.nowMillis()
        val payload = JsonObject(mapOf("reason" to JsonPrimitive("RIDER")))
        // The record names the rider as issuer and both cameras as targets, with issuedByMe set.
        val stop = ControlCommandRecord("s1", "r1", "c1", 0, "rider-device", setOf("camera-device", "other-camera"),
            "STOP_RUN", payload, now, issuedByMe = true)
        val accepted = CommandProjection("s1", "r1", "c1", 0, "rider-device", "STOP_RUN", payload,
            targets = stop.targets, state = "ACCEPTED", seq = 1, acceptedAt = now)
        // notify runs on the IO scope while until pumps the main looper and waits for both the
        // send and the paired camera's opened command.
        val sent = scope.async { rider.notify(stop, accepted) }
        until { sent.isCompleted && opened.isCompleted }
        assertTrue(sent.getCompleted())
        val got = opened.getCompleted()
        // Command id, type, issuer and the payload's reason must all survive the seal unchanged.
        assertEquals(listOf("c1", "STOP_RUN", "rider-device", "RIDER"),
            listOf(got.commandId, got.type, got.issuerDeviceId, got.payload["reason"]!!.jsonPrimitive.content))
        // The other camera got the same hint; its key doesn't open the seal.
        Thread.sleep(200)
        // One more idle after the pause runs any late main-thread delivery before the test asserts
        // that nothing was opened.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!stranger.isCompleted)
    }
}
