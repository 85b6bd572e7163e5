package video.pose.app

import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.album.demos.DemoFromRun
import video.pose.app.album.demos.DemoRunSource

/** A signed-in rider's run that a camera uploaded, published as a demo through the DemoFromRun AppGraph hands the media tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class DemoFromRunTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aRunWithVerifiedMediaIsPublishedAsADemo() {
        // The rider starts the run on cam1; cam1 reports its stream for the run and uploads one verified part.
        val (_, cam) = run.riderRun()
        val mount = run.graph.existingMount()!!
        val part = ByteArray(4) { it.toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(part).toHexString()
        run.send("PUT", "/media/v4/originals/a1", cam, ("""{"descriptor":{"assetId":"a1","streamId":"st1","trackId":1,"kind":"PART","partSequence":"1",""" +
            """"sizeBytes":"4","sha256Hex":"$sha","durationTicks":90000,"timescale":90000},"expectedCrc64":"0"}""").encodeToByteArray())
        run.send("PUT", "/media/v4/pose/cam1/st1/1/00000001.m4s", cam, part)
        run.send("POST", "/media/v4/originals/a1/verify", cam, ByteArray(0))

        val result = run.call { run.graph.demoFromRun().publish(DemoRunSource(mount.deviceId, "s1", "r1", "cam1"), " Jump ") }
        assertEquals(result.toString(), "Jump", (result as? DemoFromRun.Result.Published)?.title)
    }
}
