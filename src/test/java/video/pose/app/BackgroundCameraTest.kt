package video.pose.app

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import video.pose.app.camera.BackgroundAvailability
import video.pose.app.service.PoseService
import video.pose.app.service.PowerLocks
import video.pose.app.interval.CameraSessionOwnerRow

/** The background camera as Settings > This phone shows and turns it, holding a CPU wake lock while armed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class BackgroundCameraTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun theSwitchShowsOnOnceTheDisclosureIsAcceptedAndTurnsOffAgain() {
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Frames come as the looper's clock moves, not at once, so the service's start (which idles the looper) settles.
        ShadowChoreographer.setPaused(true)
        run.enrolled()
        run.graph.appSettings.setGuestMode(true)
        run.launch()
        run.until { "Devices" in run.text() }
        run.click("Devices")
        run.until { "Sign in" in run.text() }
        run.click("Settings")
        run.turning { "Controls & prompts" in run.text() && "This phone" in run.text() }
        run.click("This phone")
        run.turning { "Available in background" in run.text() }
        check(switched() == ToggleableState.Off)
        run.click("Available in background")
        run.turning { "Continue to system setting" in run.text() }
        run.click("Continue to system setting")
        run.turning { switched() == ToggleableState.On && "Off" !in run.text() }
        // The arming PoseService start (Robolectric starts no service of itself): armed, the CPU wake lock is held.
        var arm: Intent? = null
        run.turning { arm = generateSequence { shadowOf(run.app).nextStartedService }.firstOrNull { it.component?.className == PoseService::class.java.name }; arm != null }
        Robolectric.buildService(PoseService::class.java, arm).create().startCommand(0, 1)
        run.turning { run.graph.backgroundAvailability().state.value.status == BackgroundAvailability.Status.ACTIVE }
        run.turning { PowerLocks.state.value.armedWakeLockHeld }
        run.click("Available in background")
        run.turning { switched() == ToggleableState.Off && "Off" in run.text() }
        check(!run.graph.appSettings.enabled())
        // Disarmed, the wake lock is let go.
        run.turning { !PowerLocks.state.value.armedWakeLockHeld }
    }

    @Test fun aPhoneUsedAsACameraGetsTheBackgroundCameraOnByDefaultWithItsNoteOnce() {
        run.enrolled()
        check(!run.graph.appSettings.enabled())
        // Another phone has run a session on this phone's camera.
        val mount = run.graph.existingMount()!!
        run.call { mount.db.cameraJournalDao().insertSessionOwner(CameraSessionOwnerRow(mount.deviceId, "s1", "rider1")) }
        run.launch()
        run.turning { "Default turned off" in run.text() }
        check(run.graph.appSettings.enabled())
        run.click("OK")
        run.turning { "Default turned off" !in run.text() }
        // The next start leaves it on and says nothing.
        run.launch()
        run.turning { "Devices" in run.text() || "Continue without an account" in run.text() }
        check(run.graph.appSettings.enabled() && "Default turned off" !in run.text())
    }

    /** The state of the switch row labelled "Available in background". */
    private fun switched(): ToggleableState? = run.nodes()
        .first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Available in background" } }
        .let { n -> generateSequence(n) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) } }
}
