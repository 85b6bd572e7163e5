/*
 * Sends a voice-over recorded on one phone through a PoseBackend server and checks that it is
 * listed on the other phone. Each Phone registers with the server for a bearer token and reads its
 * account principal, then builds its own in-memory database, audio folder, RoomRunVoiceovers store
 * and HTTP-backed RunVoiceoversSync. The test first has the rider issue a BEGIN_INTERVAL command
 * naming the camera. It then seeds a READY row and its audio on the rider and runs rider sync,
 * then camera sync. It passes when the camera's store lists the voice-over as FETCHED and the
 * rider's row is no longer dirty.
 */
package video.pose.app.album

import android.app.Application
import androidx.room.Room
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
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
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.SettlementGeneration
import video.pose.app.speech.SpeechPrincipal
import video.pose.stubs.server.PoseBackend

/** A voice-over recorded on one phone reaches the camera that filmed the run, through the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RunVoiceoversSyncTest {
    /**
     * Port 0 lets the server take any free port, so every request is built from server.url rather
     * than a fixed address.
     */
    private val server = PoseBackend.start(port = 0)
    /**
     * The SupervisorJob keeps one failed store or sync coroutine from cancelling the others. The
     * scope is shared by both phones and cancelled in stop().
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The key the camera's voiceovers map is searched by. Its rider, session and run ids match the
     * command and the VoiceoverKey used below.
     */
    private val run = RunKey("rider", ClipKey("s1", "r1"))

    /** One phone: its server token and principal, its database, files, store and sync as the app joins them. */
    private inner class Phone(val id: String) {
        // Reads the "token" field of the device registration reply, which later calls send as a
        // Bearer header. The !! fails the test if the field is absent. Each phone registers its
        // own owner and publicKeySpki.
        val token = call("POST", "/media/v4/devices", null, """{"owner":"$id","publicKeySpki":"spki-$id"}""")["token"]!!.jsonPrimitive.content
        // Takes accountId and bindingVersion from the server's principal reply, with the phone id
        // first. The same value is returned by the currentPrincipal lambdas of store and sync, and
        // it is stamped on the seeded row.
        val principal = call("GET", "/media/v4/account/principal", token, null)["principal"]!!.jsonObject.let {
            SpeechPrincipal(id, it["accountId"]!!.jsonPrimitive.content, it["bindingVersion"]!!.jsonPrimitive.long)
        }
        // Each phone has its own in-memory database, so the only way the voice-over can reach the
        // camera is through the server.
        val db = Room.inMemoryDatabaseBuilder(app, PoseV2Database::class.java).addMigrations(*PoseV2Database.MIGRATIONS)
            .addCallback(SettlementGeneration.CALLBACK).build()
        // Audio lives under a folder named by the phone id, so the two phones' files do not
        // collide in the one app filesDir.
        val files = VoiceoverFiles(File(app.filesDir, id))
        val store = RoomRunVoiceovers(db, id, files, scope, currentPrincipal = { principal })
        // debounceMs is set far above the 10 s wait below, and the test calls sync() itself.
        val sync = RunVoiceoversSync(db, id, HttpRunVoiceovers("${server.url}/media/v4", { token }), files, scope,
            debounceMs = 60_000, currentPrincipal = { principal })
    }

    /**
     * Performs one blocking HTTP exchange and parses the reply as a JSON object. HttpURLConnection
     * throws on an error status when inputStream is read, so a refused call fails the test at that
     * point. A reply that is not an object throws from jsonObject.
     */
    private fun call(method: String, path: String, token: String?, body: String?): JsonObject {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // doOutput must be set before outputStream is taken, or the connection refuses to send
            // a body.
            c.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        return Json.parseToJsonElement(c.inputStream.use { it.readBytes().decodeToString() }).jsonObject
    }

    /**
     * Cancels the shared scope before stopping the server, so background store and sync work ends
     * before its server does.
     */
    @After fun stop() {
        scope.cancel()
        server.stop()
    }

    @Test fun aFinishedVoiceoverIsSentAndListedOnTheCamera() = runBlocking {
        val rider = Phone("rider")
        val camera = Phone("cam1")
        // The rider starts the run on the camera, so both see it.
        val command = """{"issuerDeviceId":"rider","cameraId":"cam1","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"r1","commandId":"c1"}"""
        // Json.encodeToString turns the command into an escaped JSON string, so the command nests
        // as text inside the proof's canonicalCommand field.
        call("PUT", "/control/v4/commands", rider.token, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""")

        // A voice-over as the recorder and finalizer leave it: audio on disk, a timeline, ready to send.
        val key = VoiceoverKey("rider", "s1", "r1", "vo1")
        // The row below stores this same stem, which is how the files object derives the audio
        // path for it.
        val stem = rider.files.stem("rider", key)
        // Holds 3000 bytes counting up and wrapping through the byte range. Its size and SHA-256
        // go into the row.
        val audio = ByteArray(3000) { it.toByte() }
        // mkdirs is needed because the phone's folder does not exist until something is written to
        // it.
        rider.files.audio(stem).apply { parentFile?.mkdirs() }.writeBytes(audio)
        val seed = VoiceoverEvent.At(0, "cam1", "st1", 0, true, 1000)
        val dao = rider.db.runVoiceoverDao()
        // The row carries the READY state, the 1000 ms duration, the byte count, the lowercase
        // two-digit-per-byte hex SHA-256 of the audio, the stem and the encoded timeline (At at 0,
        // End at 1000). It is bound to the rider's principal.
        dao.put(RunVoiceoverRow("rider", "rider", "s1", "r1", "vo1", "rider", "cam1", RunVoiceoverState.READY.name, null, null,
            1000, audio.size.toLong(), MessageDigest.getInstance("SHA-256").digest(audio).joinToString("") { "%02x".format(it) },
            stem, VoiceoverTimeline(1000, listOf(seed, VoiceoverEvent.End(1000))).encode(), false, 0, true, null, 0, false, 0, 1,
            principalAccount = rider.principal.accountId, principalVersion = rider.principal.bindingVersion))

        // The rider must sync first so the voice-over is on the server when the camera pulls.
        rider.sync.sync()
        camera.sync.sync()

        // Waits up to 10 s for the camera's voiceovers flow to contain the run. single() fails if
        // the run lists more than one voice-over.
        val listed = withTimeout(10_000) { camera.store.voiceovers.first { run in it } }.getValue(run).single()
        assertEquals(key, listed.key)
        assertEquals(1000L, listed.durationMs)
        assertEquals(RunVoiceoverState.FETCHED, listed.state)
        // The rider's own copy is settled: nothing is left to send.
        assertEquals(false, dao.row("rider", key.riderId, key.sessionId, key.runId, key.id)!!.dirty)
    }
}
