/*
 * Seeds one recording-safe output job, PREPARING and ACTIVE, into an enrolled mount's database,
 * then drives the mount's reconcile step by hand until the job leaves ACTIVE. The test expects
 * that step to pause the job with failure "safe_source_malformed" rather than finish or drop it.
 */
package video.pose.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.album.recording.RecordingSafeOutputJobRow

/** Recording-safe output jobs as the mount's reconcile step (OriginalsWorker's) advances them through AppGraph's engine. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecordingOutputsTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aJobWhoseStoredSourceIsUnreadableIsPausedForAttention() {
        run.enrolled()
        val mount = run.graph.existingMount()!!
        val owner = mount.deviceId
        val dao = mount.db.recordingSafeOutputDao()
        val id = "review-" + "a".repeat(48)
        run.call {
            dao.insert(RecordingSafeOutputJobRow(owner, id, "target-s1", "rider", "s1", "r1", owner, "b".repeat(64), "{\"producerVersion\":\"android-media3-recording-v2\"}",
                0, "PREPARING", "ACTIVE", null, null, null, null, null, 0, 0))
        }
        // A pass of the mount's own (publishOwed) may hold the engine's lock; the worker's step is simply run again.
        val job = run.call {
            var row = dao.job(owner, id)!!
            // At most 50 passes, 100 ms apart. A row still ACTIVE after the last pass is returned
            // as it stands, so the assertion below fails and shows that status.
            for (i in 1..50) {
                if (row.status != "ACTIVE") break
                // The `!!` fails the test at once if the mount exposes no reconcile step.
                mount.recordingOutputsReconcile!!.invoke()
                row = dao.job(owner, id)!!
                kotlinx.coroutines.delay(100)
            }
            row
        }
        // Status and failure are compared as one pair, so a mismatch reports both values together.
        assertEquals("PAUSED" to "safe_source_malformed", job.status to job.failure)
    }
}
