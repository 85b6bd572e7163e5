package video.pose.app

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * A voice-over made over a take of this phone's album reaches it through the voice-overs' sync and shows in the player,
 * playing with its transcript.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ClipVoiceoverTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aVoiceoverOnTheServerShowsOnTheTakeInThePlayer() {
        // A signed-in rider whose run r1 on the paired cam1 is copied to this phone.
        val (_, cam) = run.riderRun(copied = true)
        val mount = run.graph.existingMount()!!

        // A voice-over over the take made on cam1 (1 s, the clip playing from its start) waits on the server.
        val audio = ByteArray(2_000) { (it % 7).toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(audio).toHexString()
        val id = "vo1"
        val c = URL(run.server.url + "/media/v4/recordings/voiceovers/part?rider=${mount.deviceId}&session=s1&run=r1&id=$id&idx=0")
            .openConnection() as HttpURLConnection
        c.requestMethod = "PUT"
        c.setRequestProperty("Authorization", "Bearer $cam")
        c.setRequestProperty("X-Part-SHA256", sha)
        c.doOutput = true
        c.outputStream.use { it.write(audio) }
        c.inputStream.use { it.readBytes() }
        run.send("POST", "/media/v4/recordings/voiceovers", cam, ("""{"v":"run-voiceovers-v1","ops":[{"id":"$id","riderId":"${mount.deviceId}",""" +
            """"sessionId":"s1","runId":"r1","cameraId":"cam1","durationMs":1000,"audio":{"bytes":${audio.size},"sha256":"$sha","parts":1},""" +
            """"timeline":{"v":1,"d":1000,"e":[[0,"at","cam1","st1",0,1,1],[1000,"end"]]}}]}""").encodeToByteArray())
        run.graph.albumParts!!.voiceoversSync.poke()

        // The player on the take, opened from its card in the Media tab's album, lists the pulled voice-over as a chip
        // under the take (its 1 s duration), beside the control that records one.
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until(30_000) { "\uD83C\uDF99 0:01" in run.text() && "Voice-over" in run.text() }

        // Tapping the chip fetches its timeline and audio and plays it: the play strip shows, not "Voice-over unavailable",
        // with the voice-over's transcript as the server gives it (its audio's length and size) under it.
        run.click("\uD83C\uDF99 0:01")
        run.until(30_000) { run.text().any { it.startsWith("Voice-over \u00b7") } || "Voice-over unavailable" in run.text() }
        assertFalse("Voice-over unavailable" in run.text())
        run.until(30_000) { "Recorded audio: 1.0 s, 2000 bytes." in run.text() }
    }
}
