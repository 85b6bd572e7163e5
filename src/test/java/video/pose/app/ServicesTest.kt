/*
 * Starts the app's foreground services under Robolectric and checks their shadows for foreground
 * promotion and stopSelf calls. PoseService's stop-and-disarm action is checked against the
 * background availability and settings. UploadService is checked once with the app's own uploads
 * and once through DrivenUploadService, whose uploads come from the file-level drivenUploads flow
 * that the test sets before and after each start. ImportService is found among the started
 * services after a shared video is launched, then built with that same intent.
 */
package video.pose.app

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.camera.BackgroundAvailability.Inactive
import android.net.Uri
import video.pose.app.album.imports.ImportStage
import video.pose.app.service.ImportService
import video.pose.app.service.PoseService
import video.pose.app.service.UploadService
import video.pose.app.service.UploadServiceHost
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.media.originals.UploadSnapshot

/**
 * Shared by every DrivenUploadService instance. Null means no snapshot, which the test below sets
 * to let the service finish.
 */
private val drivenUploads = MutableStateFlow<UploadSnapshot?>(null)

/** UploadService over uploads the test drives. */
class DrivenUploadService : UploadService() {
    override fun host(): UploadServiceHost = object : UploadServiceHost { override val uploads = drivenUploads }
}

/** The foreground services as the app starts them: PoseService with its notice's actions, UploadService. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ServicesTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /**
     * The service is built with the intent itself, so create() and startCommand(0, 1) deliver the
     * action as start id 1.
     */
    @Test fun theStopAndDisarmActionTurnsTheBackgroundCameraOffAndLeavesNoServiceBehind() {
        val availability = run.graph.backgroundAvailability()
        availability.setEnabled(true)
        run.until { run.graph.appSettings.enabled() }
        val intent = Intent(run.app, PoseService::class.java).setAction(PoseService.ACTION_STOP_DISARM)
        val service = Robolectric.buildService(PoseService::class.java, intent).create().startCommand(0, 1).get()
        // Waited for rather than asserted, since the availability state may change after
        // startCommand returns. Settings and stopSelf are checked only once it is OFF.
        run.until { availability.state.value.inactive == Inactive.OFF }
        assertFalse(run.graph.appSettings.enabled())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun uploadServiceWithNothingRunnablePromotesThenStopsItself() {
        run.launch()
        run.until { run.graph.existingMount() != null }
        // With the mount in place and nothing queued, the service has no runnable uploads.
        val service = Robolectric.buildService(UploadService::class.java).create().startCommand(0, 1).get()
        // It still promotes itself under UploadService.ID before stopping, so both the
        // notification id and the stop are checked.
        assertEquals(UploadService.ID, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
    }

    @Test fun uploadServiceStartedTwiceStopsWithItsLatestStartOnceUploadsFinish() {
        // One runnable upload keeps the service from stopping while both starts arrive.
        drivenUploads.value = UploadSnapshot(runnable = 1, needsAttention = 0, verified = 0, unreceipted = 0, reason = null)
        val controller = Robolectric.buildService(DrivenUploadService::class.java).create().startCommand(0, 1)
        controller.startCommand(0, 2)
        // Clearing the snapshot is what lets the service stop.
        drivenUploads.value = null
        run.until { shadowOf(controller.get()).isStoppedBySelf }
        // Start id 2 is the latest. Under Android's stopSelf(startId) rule, a stop with id 1 would
        // not end the service after the second start.
        assertEquals(2, shadowOf(controller.get()).stopSelfId)
    }

    @Test fun aSharedVideoStartsImportServiceWhichRunsTheConversion() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        run.call { run.graph.opportunitySecond() }
        run.launch(Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://photos/7")))
        val clips = run.graph.albumParts!!.clips
        run.until { clips.clips.value.any { it.importing != null } }
        // Each nextStartedService call takes the next queued start intent. Others are skipped, and
        // if none is left the sequence ends and first() throws.
        val asked = generateSequence { shadowOf(run.app).nextStartedService }.first { it.component?.className == ImportService::class.java.name }
        val service = Robolectric.buildService(ImportService::class.java, asked).create().startCommand(0, 1).get()
        assertEquals(1006, shadowOf(service).lastForegroundNotificationId)
        // Leaving PREPARING or recording a failure both show the service went past preparing.
        run.until { clips.clips.value.single { it.importing != null }.importing!!.let { it.stage != ImportStage.PREPARING || it.failure != null } }
    }
}
