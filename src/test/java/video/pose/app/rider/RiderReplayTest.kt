/*
 * Checks that RiderReplay ends with PAIRING_ENDED when its manifest source refuses with 403
 * "not_paired". The stub source gives that refusal for every page. Replay starts for cam1's run
 * with exchange "ex1", and the main looper is idled before the outcome is read.
 */
package video.pose.app.rider

import android.app.Application
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.core.interval.RunKey
import video.pose.core.media.IndexedPlaybackSelection
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayRun

/** Replay of a camera's run from its manifest: the server's answer that the camera is no longer paired ends it for good. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RiderReplayTest {
    @Test fun aCameraNoLongerPairedEndsTheReplay() {
        val notPaired = object : ReplayManifestSource {
            override suspend fun page(run: ReplayRun, after: String?) = ReplayManifestResult.Refused(403, "not_paired")
        }
        val replay = RiderReplay(RuntimeEnvironment.getApplication(), CoroutineScope(SupervisorJob()),
            RiderReplay.Ports(notPaired, "media.app.example", { flowOf("ex1") }))
        replay.start(IndexedPlaybackSelection(ReplayRun("cam1", RunKey("s1", "r1")), "ex1"))
        // Runs the tasks queued on the main looper, so the replay's work finishes before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RiderReplay.Outcome.PAIRING_ENDED, replay.view.value.outcome)
        replay.close()
    }
}
