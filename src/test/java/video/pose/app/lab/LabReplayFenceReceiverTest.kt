/*
 * Builds a RiderReplay by hand over a manifest source that answers every request with the same
 * pending page, and passes both through ReplayLab so the fence broadcast can reach them. Once
 * started and idled, the replay has nothing to play and settles on WAITING_UPLOAD. The refuse
 * broadcast then makes its next page a refusal, and the outcome becomes AUTHORITY_CHANGED. The
 * main looper is idled after each step so queued work, including broadcast delivery, runs before
 * the assertion.
 */
package video.pose.app.lab

import android.app.Application
import android.content.Intent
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
import video.pose.app.rider.ReplayLab
import video.pose.app.rider.RiderReplay
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.RunKey
import video.pose.core.media.IndexedPlaybackSelection
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayMediaState
import video.pose.core.media.ReplayRun

/** The replay lab's broadcast: a refuse request makes the open replay's next manifest page a refusal, which stops it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LabReplayFenceReceiverTest {
    @Test fun aRefuseRequestStopsTheOpenReplay() {
        val app = RuntimeEnvironment.getApplication()
        // Each page reports ACCEPTED status, PENDING media and an empty list, whatever run or
        // cursor is asked for.
        val waiting = object : ReplayManifestSource {
            override suspend fun page(run: ReplayRun, after: String?) = ReplayManifestResult.Page(
                ReplayManifestPage(PlaybackTarget.Run(run), 1, IntervalStatus.ACCEPTED, ReplayMediaState.PENDING, null, 60_000, null, emptyList()),
            )
        }
        // The source is wrapped by ReplayLab.manifest and the replay registered by
        // ReplayLab.opened; the fence broadcast acts through these.
        val replay = ReplayLab.opened(RiderReplay(app, CoroutineScope(SupervisorJob()),
            RiderReplay.Ports(ReplayLab.manifest(waiting), "media.app.example", { flowOf("ex1") })))
        replay.start(IndexedPlaybackSelection(ReplayRun("cam1", RunKey("s1", "r1")), "ex1"))
        // Lets the start's queued work run so the first page has been read before the outcome is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RiderReplay.Outcome.WAITING_UPLOAD, replay.view.value.outcome)
        app.sendBroadcast(Intent(LabReplayFenceReceiver.ACTION).setPackage(app.packageName).putExtra("refuse", true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RiderReplay.Outcome.AUTHORITY_CHANGED, replay.view.value.outcome)
        // Ends the replay once both outcomes are checked.
        replay.close()
    }
}
