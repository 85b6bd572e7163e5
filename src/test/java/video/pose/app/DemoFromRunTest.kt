package video.pose.app

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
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
import video.pose.app.account.AccountState
import video.pose.app.album.demos.DemoFromRun
import video.pose.app.album.demos.DemoRunSource

/** A signed-in rider's run that a camera uploaded, published as a demo through the DemoFromRun AppGraph hands the media tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class DemoFromRunTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    private fun call(method: String, path: String, token: String?, body: ByteArray?): String {
        val c = URL(run.server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body) }
        }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    @Test fun aRunWithVerifiedMediaIsPublishedAsADemo() {
        run.signedOut()
        run.until { "Continue without an account" in run.text() }
        run.type("ann@example.com")
        run.click("Send code")
        run.until { "Change email" in run.text() }
        run.type(run.server.lastCode("ann@example.com")!!)
        run.click("Sign in")
        run.until { run.graph.account.state.value is AccountState.Bound }
        run.call { run.graph.opportunitySecond() }
        val mount = run.graph.existingMount()!!
        val me = mount.namespace.records.value!!.credential
        val cam = Json.parseToJsonElement(call("POST", "/media/v4/devices", null, """{"owner":"cam1","publicKeySpki":"spki-cam1"}""".encodeToByteArray()))
            .jsonObject["token"]!!.jsonPrimitive.content
        // The rider starts the run on cam1; cam1 reports its stream for the run and uploads one verified part.
        val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"r1","commandId":"c1"}"""
        call("PUT", "/control/v4/commands", me, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray())
        call("PUT", "/control/v4/state/objects", cam,
            """{"key":{"writerDeviceId":"cam1","kind":"interval","objectId":"r1"},"version":1,"content":${Json.encodeToString("""{"runId":"r1","streamId":"st1"}""")}}""".encodeToByteArray())
        val part = ByteArray(4) { it.toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(part).toHexString()
        call("PUT", "/media/v4/originals/a1", cam, ("""{"descriptor":{"assetId":"a1","streamId":"st1","trackId":1,"kind":"PART","partSequence":"1",""" +
            """"sizeBytes":"4","sha256Hex":"$sha","durationTicks":90000,"timescale":90000},"expectedCrc64":"0"}""").encodeToByteArray())
        call("PUT", "/media/v4/pose/cam1/st1/1/00000001.m4s", cam, part)
        call("POST", "/media/v4/originals/a1/verify", cam, ByteArray(0))

        val result = run.call { run.graph.demoFromRun().publish(DemoRunSource(mount.deviceId, "s1", "r1", "cam1"), " Jump ") }
        assertEquals(result.toString(), "Jump", (result as? DemoFromRun.Result.Published)?.title)
    }
}
