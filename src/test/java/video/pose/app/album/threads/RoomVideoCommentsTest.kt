/*
 * Builds a run's comment list from marks, voice-overs and the HTTP threads client over one
 * in-memory database, against a server on a free port. The rider and the camera register, and the
 * rider begins the run on the camera. The camera then posts mark m1 through the marks endpoint,
 * and RoomVideoComments must show it as the single timed comment with a MARK ref. A rider comment
 * drafted as a MARK at a moment must be answered Queued and must appear in RoomRunMarks with its
 * text.
 */
package video.pose.app.album.threads

import android.app.Application
import androidx.room.Room
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.album.ClipKey
import video.pose.app.album.RoomRunMarks
import video.pose.app.album.RunKey
import video.pose.app.album.RoomRunVoiceovers
import video.pose.app.album.VoiceoverFiles
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.SettlementGeneration
import video.pose.app.speech.SpeechPrincipal
import video.pose.app.ui.album.player.comments.ThreadMoment
import video.pose.stubs.server.PoseBackend

/** The comment list of a run as AppGraph joins it (marks, voice-overs, the threads client), against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomVideoCommentsTest {
    private val server = PoseBackend.start(port = 0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Performs one blocking HTTP exchange with an optional Bearer header and JSON body. Reading
     * inputStream throws on an error status, which fails the test.
     */
    private fun call(method: String, path: String, token: String?, body: String?): JsonObject {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        return Json.parseToJsonElement(c.inputStream.use { it.readBytes().decodeToString() }).jsonObject
    }

    /**
     * Registers a device under the given owner and returns its bearer token.
     */
    private fun token(id: String) =
        call("POST", "/media/v4/devices", null, """{"owner":"$id","publicKeySpki":"spki-$id"}""")["token"]!!.jsonPrimitive.content

    @After fun stop() {
        scope.cancel()
        server.stop()
    }

    @Test fun aCameraMarkShowsInTheRidersCommentListAndTheRidersCommentIsKeptAsAMark() = runBlocking {
        val rider = token("rider")
        val camera = token("cam1")
        val principal = call("GET", "/media/v4/account/principal", rider, null)["principal"]!!.jsonObject.let {
            SpeechPrincipal("rider", it["accountId"]!!.jsonPrimitive.content, it["bindingVersion"]!!.jsonPrimitive.long)
        }
        val command = """{"issuerDeviceId":"rider","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"r1","commandId":"c1"}"""
        call("PUT", "/control/v4/commands", rider, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""")
        // Sent with the camera's token: a run-marks-v1 create op for m1 at 2 000 000 µs on
        // cam1/st1.
        call("POST", "/media/v4/recordings/marks", camera, """{"v":"run-marks-v1","ops":[{"op":"create","riderId":"rider","sessionId":"s1",
            "runId":"r1","id":"m1","cameraId":"cam1","streamId":"st1","sourcePtsUs":2000000,"text":"knees in"}]}""")

        val db = Room.inMemoryDatabaseBuilder(app, PoseV2Database::class.java).addMigrations(*PoseV2Database.MIGRATIONS)
            .addCallback(SettlementGeneration.CALLBACK).build()
        // One lambda shared by marks, voice-overs and comments, so all three act under the rider's
        // principal.
        val current = { principal }
        val marks = RoomRunMarks(db, "rider", scope, currentPrincipal = current)
        val voiceovers = RoomRunVoiceovers(db, "rider", VoiceoverFiles(File(app.filesDir, "rider")), scope, currentPrincipal = current)
        // The capability is keyed by the rider's principal and set to true.
        val capability = MutableStateFlow(ThreadCapability(ThreadCapability.keyOf(principal), true))
        // The threads client calls the server with the rider's token.
        val comments = RoomVideoComments(db, HttpVideoThreads("${server.url}/media/v4", { rider }), marks, voiceovers, current,
            capability, scope)

        val key = VideoKey("rider", "s1", "r1")
        val shown = withTimeout(10_000) {
            // Waits up to 10 s for the first emission with a timed comment, for scope "g1" at
            // version 1 under the rider's account.
            comments.comments(key, ThreadScope(principal.accountId, "g1", 1)).first { it.timed.isNotEmpty() }
        }
        val row = shown.timed.single()
        assertEquals(ThreadRef(RefKind.MARK, "m1"), row.ref)

        // The rider's own comment is kept as the run's mark under the rider's principal, queued for the thread.
        val draft = CommentDraft(key, null, "m2", "op2", DraftKind.MARK, AnchorScope.MOMENT, ThreadMoment("cam1", "st1", 3_000_000),
            text = "hips up")
        // The answer is Queued, carrying the MARK ref for m2.
        assertEquals(CommentWrite.Queued(ThreadRef(RefKind.MARK, "m2")), comments.postComment(draft))
        val run = RunKey("rider", ClipKey("s1", "r1"))
        // Waits up to 5 s until the marks flow holds m2 under the run key built from the same
        // session and run ids.
        val kept = withTimeout(5_000) { marks.marks.first { m -> m[run].orEmpty().any { it.id == "m2" } } }.getValue(run).single { it.id == "m2" }
        assertEquals("hips up", kept.text)
        // The database is closed here rather than in stop(), since it is created inside the test.
        db.close()
    }
}
