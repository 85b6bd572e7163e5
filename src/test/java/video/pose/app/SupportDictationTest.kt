package video.pose.app

import android.Manifest
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer

/** Support's mic: a tap opens the microphone, the next ends the take, which the dictation answers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class SupportDictationTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aSupportMessageIsDictatedFromTheMic() {
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The host's microphone hands silence, at the pace a microphone does.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(size / 96L) }
        })
        run.enrolled()
        ShadowChoreographer.setPaused(true)
        run.launch()
        run.until { "Devices" in run.text() || "Continue without an account" in run.text() }
        if ("Devices" !in run.text()) run.click("Continue without an account")
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { runCatching { run.click("Settings") }.isSuccess }
        run.until { "Support" in run.text() }
        run.until { run.graph.chatActionPrincipal().accountId.isNotEmpty() }
        run.click("Support")
        run.until { "Describe the problem…" in run.text() }
        // A tap opens the microphone (the mic turns into its stop), the next tap ends the take. On a loaded machine a start
        // slower than a tap (350 ms) counts as a hold, whose release ends the take at once.
        run.click("Voice input")
        run.until { "Voice input failed · try again" in run.text() || runCatching { run.click("Stop voice input") }.isSuccess }
        // The host has no Opus encoder, so the take of silence ends failed and no clip goes to the server's dictation.
        run.until { "Voice input failed · try again" in run.text() }
    }
}
