/*
 * Checks that an OpenSession chosen on the rider lands in the camera device's pending queue on the
 * test server. The test enrolls this phone, enrolls a second device id directly over HTTP to get
 * its token, and plants a trusted peer row for it. It waits for the rider view to list that
 * device, then chooses it. It reads the camera's pending commands through HttpV2CommandBackend
 * with the camera's token, decoding each proof, until an OpenSession appears, then checks its
 * issuer and camera ids.
 */
package video.pose.app.rider

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.interval.HttpV2CommandBackend
import video.pose.app.interval.TrustedPeerRow
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.OpenSession

/**
 * Interval recording across two phones: choosing a paired camera phone on this (rider) phone opens a session there
 * through the server, and the open, signed by this phone, waits in that camera phone's own pending queue.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RiderRemoteCameraTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /** The camera phone's enrollment with the server: its bearer token. */
    private fun enroll(device: String): String {
        // No Authorization header is sent, since the device has no token yet; an error status
        // makes inputStream throw instead of returning a body.
        val c = URL("${run.server.url}/media/v4/devices").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"owner":"$device","publicKeySpki":"spki-$device"}""".toByteArray()) }
        return Json.parseToJsonElement(c.inputStream.use { it.readBytes().decodeToString() }).jsonObject["token"]!!.jsonPrimitive.content
    }

    @Test fun anOpenChosenOnTheRiderReachesTheCameraPhonesQueue() {
        run.enrolled()
        run.until { run.graph.rider.value != null }
        val mount = run.graph.existingMount()!!
        val camToken = enroll("cam-garage")
        run.call { mount.db.trustedPeerDao().insert(TrustedPeerRow("cam-garage", "spki", "ltk", "android", "Garage phone", "ex1", 1L)) }
        run.until { run.graph.rider.value!!.view.value.cameras.any { it.id == "cam-garage" } }
        run.graph.rider.value!!.choose("cam-garage")

        // The backend acts as "cam-garage" against the control/v4 base, using the token from
        // enroll.
        val camera = HttpV2CommandBackend("${run.server.url}/control/v4", "cam-garage", { camToken })
        var open: OpenSession? = null
        // Polls for up to 30_000 ms; each pass asks for at most 16 pending commands after position
        // 0 and keeps the first OpenSession among them.
        run.until(30_000) {
            open = run.call { camera.pending(0, 16) }.commands
                .map { IntervalCommandWire.decode(it.proof.canonicalCommand) }.filterIsInstance<OpenSession>().firstOrNull()
            open != null
        }
        // The issuer must be this phone's mount device id, which shows the open was signed here
        // and not by the camera.
        assertEquals(listOf(mount.deviceId, "cam-garage"), listOf(open!!.issuerDeviceId, open!!.cameraId))
    }
}
