/*
 * Drives captions and video docs for one uploaded take end to end against the app's test server.
 * uploadedTake enrolls the phone through AppRun, registers a second device cam1 over HTTP, issues
 * a BEGIN_INTERVAL command for run s1/r1, records that run's stream as st1, and uploads and
 * verifies one 4-byte part of it. The caption test asks a captions controller to generate and
 * waits for READY, then renders ClipPlayerScreen over TakeSource, which serves a local file on the
 * same stream. The docs test reads the summary through newDocsController. Both tests wait for the
 * same sentence, said.
 */
package video.pose.app.captions

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipAngle
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.Copy
import video.pose.app.album.EmptyClipTrims
import video.pose.app.album.EmptyRunMarks
import video.pose.app.album.Playable
import video.pose.app.album.Shareable
import video.pose.app.ui.album.ClipPlayerScreen

/**
 * Captions of a take in the clip player, through the VideoCaptionsSurface AppGraph hands it: cam1 uploads a verified
 * part of stream st1 for the rider's run s1/r1, its captions are asked for, and the replacement server's caption of it shows over the player; its
 * video doc comes through the same surface's docs controller.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class VideoCaptionsTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /**
     * Sends one HTTP request to the test server and returns the response body as text. The bearer
     * header is set only when a token is given, and a body switches the connection to output with
     * a JSON content type. HttpURLConnection throws when the input stream of an error status is
     * read, so any step the server refuses fails the test at this call.
     */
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

    /**
     * Session s1 and run r1, the same pair uploadedTake opens on the server and the caption run
     * names.
     */
    private val key = ClipKey("s1", "r1")
    /**
     * The file the player is handed to play. Its 10 zero bytes are not the 4-byte part uploaded to
     * the server.
     */
    private val take = File.createTempFile("take", ".mp4").apply { writeBytes(ByteArray(10)) }

    /**
     * An album with one visible, not-recording clip that has a single angle, cam1. Every change is
     * a no-op and share yields null, so the player can only open the clip. open returns the temp
     * file with a playback source on stream st1, which ties the player to the stream whose
     * captions were generated.
     */
    private inner class TakeSource : AlbumClips {
        override val clips: StateFlow<List<Clip>> = MutableStateFlow(listOf(Clip(key, "Lap 1", 0L, recording = false, hidden = false,
            angles = listOf(ClipAngle("cam1", "Camera 1", Copy.None, null, 1_000)))))
        override val loading: StateFlow<Boolean> = MutableStateFlow(false)
        override fun refresh() = Unit
        override fun download(clip: ClipKey, cameraId: String) = Unit
        override fun removeDownload(clip: ClipKey, cameraId: String) = Unit
        override fun deletePermanently(clips: List<ClipKey>) = Unit
        override fun emptyRecycleBin() = Unit
        override fun hide(clip: ClipKey) = Unit
        override fun unhide(clip: ClipKey) = Unit
        override suspend fun share(clip: ClipKey, cameraId: String): Shareable? = null
        override suspend fun open(clip: ClipKey, cameraId: String): Playable? =
            Playable(listOf(take), 1_000, MutableStateFlow(false), listOf(ClipPlaybackSource("st1", 0, 90_000, 1_000_000)))
    }

    /** Enrolls the phone; cam1 records the phone's run s1/r1 on stream st1 and uploads one verified 1 s part of 4 bytes. */
    private fun uploadedTake(): String {
        // Enrollment comes first, because the mount and its credential read below exist only after
        // it.
        run.enrolled()
        val mount = run.graph.existingMount()!!
        // The phone's own credential, used as the bearer for the command put.
        val me = mount.namespace.records.value!!.credential
        // Registers cam1 without a token and keeps the token the server returns, which authorizes
        // all of the camera's later writes.
        val cam = Json.parseToJsonElement(call("POST", "/media/v4/devices", null, """{"owner":"cam1","publicKeySpki":"spki-cam1"}""".encodeToByteArray()))
            .jsonObject["token"]!!.jsonPrimitive.content
        // The phone is the issuer and cam1 the camera. Json.encodeToString below wraps this text
        // as a JSON string, so canonicalCommand carries the exact command text rather than a
        // nested object.
        val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"r1","commandId":"c1"}"""
        call("PUT", "/control/v4/commands", me, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray())
        // cam1 writes an interval state object keyed by run r1 whose content names stream st1.
        // This links the run to the stream's media.
        call("PUT", "/control/v4/state/objects", cam,
            """{"key":{"writerDeviceId":"cam1","kind":"interval","objectId":"r1"},"version":1,"content":${Json.encodeToString("""{"runId":"r1","streamId":"st1"}""")}}""".encodeToByteArray())
        // The part's bytes are 0, 1, 2 and 3. Their SHA-256 hex goes into the descriptor, so the
        // verify step can compare the uploaded bytes against it.
        val part = ByteArray(4) { it.toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(part).toHexString()
        // durationTicks equals the timescale, so 90000 / 90000 = 1.0 s. With sizeBytes 4, this
        // gives the "1.0 s, 4 bytes" in said.
        call("PUT", "/media/v4/originals/a1", cam, ("""{"descriptor":{"assetId":"a1","streamId":"st1","trackId":1,"kind":"PART","partSequence":"1",""" +
            """"sizeBytes":"4","sha256Hex":"$sha","durationTicks":90000,"timescale":90000},"expectedCrc64":"0"}""").encodeToByteArray())
        // The part's path is built from the camera, the stream, track 1 and part sequence 1 padded
        // to eight digits.
        call("PUT", "/media/v4/pose/cam1/st1/1/00000001.m4s", cam, part)
        // Verification is the last step; said speaks of verified media.
        call("POST", "/media/v4/originals/a1/verify", cam, ByteArray(0))
        return mount.deviceId
    }

    /**
     * "cam1" is shorter than six characters, so takeLast(6) keeps it whole.
     */
    private val said = "Recording from ${"cam1".takeLast(6)}: 1.0 s, 4 bytes of verified media."

    @Test fun theCaptionOfAnUploadedTakeShowsOverThePlayer() {
        val rider = uploadedTake()
        // The server holds no captions for a stream until they are asked for.
        val asked = run.graph.videoCaptions.newController()
        // The run names the camera, the rider's device id, the session and the run.
        asked.start(CaptionVideo.Run("cam1", rider, "s1", "r1"), null)
        asked.generate()
        // singleOrNull yields null when there are no captions or more than one, so the wait ends
        // only when exactly one caption is READY.
        run.until { asked.state.value.answer?.captions?.singleOrNull()?.status == CaptionStatus.READY }
        asked.stop()
        // Hosts the player in a bare activity. Passing run.graph.videoCaptions makes it fetch the
        // caption generated above, and the wait ends once said appears in the rendered text.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            ClipPlayerScreen(TakeSource(), key, "cam1", rider, EmptyRunMarks, EmptyClipTrims, captions = run.graph.videoCaptions) {}
        }
        run.until { said in run.text() }
    }

    @Test fun theDocOfAnUploadedTakeIsFetchedThroughTheSameSurface() {
        val rider = uploadedTake()
        // No generate call is made here. The wait ends only when the single doc's summary equals
        // said.
        val docs = run.graph.videoCaptions.newDocsController()
        docs.start(CaptionVideo.Run("cam1", rider, "s1", "r1"), null)
        run.until { docs.state.value.answer?.docs?.singleOrNull()?.doc?.summary == said }
        docs.stop()
    }
}
