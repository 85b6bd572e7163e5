/*
 * Round-trips a one-segment replay manifest page through ReplayManifestWire and checks which asset
 * urls are accepted. A page with empty urls decodes back equal when the last argument is false. A
 * page pointing at the media host decodes with its url deadline set from the passed 5. The same
 * page decoded against another host fails with the message asset url.
 */
package video.pose.core.media

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.RunKey

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReplayManifestWireTest {
    private val run = ReplayRun("cam1", RunKey("s1", "r1"))
    private val hex = "ab".repeat(32)

    /**
     * A null seq builds the init asset with no part timing, and a number builds part p<seq> with 0
     * and 3000. The last field starts at Long.MAX_VALUE.
     */
    private fun asset(url: String, seq: Long?) = ReplayAsset(
        if (seq == null) "init" else "p$seq", url, 100, hex, "st1", 1, TrackKind.VIDEO, "avc1.64001f", 90_000,
        seq, seq?.let { 0L }, seq?.let { 3_000L }, true, Long.MAX_VALUE,
    )

    /**
     * One segment holds a video track with the init asset and a single part at sequence 0.
     */
    private fun page(url: String) = ReplayManifestPage(
        run, 7, IntervalStatus.ENDED, ReplayMediaState.COMPLETE, null, 0, "0:1:0",
        listOf(ReplaySegment(0, "st1", 0, 33_333, listOf(ReplayTrack(1, TrackKind.VIDEO, "avc1.64001f", 90_000, asset(url, null))),
            listOf(ReplayPart(asset(url, 0), 0)))),
    )

    @Test
    fun aNearbyListingSurvivesTheWireAndAnAssetOffTheMediaHostIsRefused() {
        // With empty urls and false as the last argument, decoding gives an equal page, so the
        // listing loses nothing on the wire.
        val local = page("")
        assertEquals(local, ReplayManifestWire.decode(ReplayManifestWire.encodeListing(local), run, "media.example", 5, false))

        val home = "https://media.example/pose/cam1/st1/1/00000000.m4s?read=t"
        assertTrue(ReplayManifestWire.permitted(asset(home, 0), "cam1", "media.example"))
        // The same url is refused for cam2, so the camera id in the path has to match.
        assertFalse(ReplayManifestWire.permitted(asset(home, 0), "cam2", "media.example"))
        // Plain http on a loopback address is refused even with the right camera id.
        assertFalse(ReplayManifestWire.permitted(asset("http://127.0.0.1:8080/pose/cam1/x", 0), "cam1", "media.example"))
        assertTrue(ReplayManifestWire.regional("https://blob-eu.example/replicas/pose/cam1/st1/1/init.mp4"))
        // With the default last argument, the part's url deadline is replaced by the passed 5.
        val remote = ReplayManifestWire.decode(ReplayManifestWire.encodeListing(page(home)), run, "media.example", 5)
        assertEquals(5L, remote.segments[0].parts[0].asset.urlDeadlineElapsedMs)
        // A listing whose asset host differs from the expected host fails the whole decode, and
        // the failure's message is read back.
        assertEquals("asset url", runCatching {
            ReplayManifestWire.decode(ReplayManifestWire.encodeListing(page(home)), run, "other.example", 5)
        }.exceptionOrNull()?.message)
    }
}
