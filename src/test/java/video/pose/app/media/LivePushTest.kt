/*
 * Builds a live client for Enhanced RTMP through PoseLiveClients and pushes to an RtmpIngest on
 * this machine. The client connects with an H.264 setup at 640 by 360 and 30, sends three frames
 * and disconnects. The ingest's counters must then show four video messages, one publish and one
 * closed connection. Client events land in a queue, where Connected must come first.
 */
package video.pose.app.media

import android.app.Application
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.app.media.live.LiveClientEvent
import video.pose.app.media.live.LiveParameterSets
import video.pose.app.media.live.LiveVideoSetup
import video.pose.app.media.live.PoseLiveClients
import video.pose.app.media.live.RtmpOptions
import video.pose.app.media.live.rtmp.AndroidSocketTuning
import video.pose.core.media.DefaultUplinkScheduler
import video.pose.core.media.LiveProtocol
import video.pose.core.media.VideoCodecFamily
import video.pose.core.net.UplinkPriority
import video.pose.stubs.server.RtmpIngest

/** Live push over Enhanced RTMP, as the live clients' factory builds it: it publishes to an ingest on this machine, sends frames, and stops. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LivePushTest {
    @Test fun anRtmpPushStartsSendsAndStopsAgainstAnIngestOnThisMachine() {
        val ingest = RtmpIngest.start()
        try {
            // Milliseconds from the monotonic nanoTime clock; the scheduler and the factory share
            // this same function.
            val now = { System.nanoTime() / 1_000_000 }
            val clients = PoseLiveClients(DefaultUplinkScheduler(UplinkPriority(), now, 2_000_000), { RtmpOptions() }, AndroidSocketTuning, now)
            val client = clients.create(LiveProtocol.ENHANCED_RTMP)
            val events = LinkedBlockingQueue<LiveClientEvent>()
            val params = LiveParameterSets(VideoCodecFamily.H264, null, byteArrayOf(0x67, 0x42, 0, 0x1f, 0x95.toByte()), byteArrayOf(0x68, 0xce.toByte(), 0x3c, 0x80.toByte()))
            // events::add puts each event the client reports into the queue for the polls below.
            client.connect("${ingest.url}/pose-key", LiveVideoSetup(VideoCodecFamily.H264, params, 640, 360, 30), events::add)
            // Waits up to 10 seconds for the first event, which must be Connected.
            assertEquals(LiveClientEvent.Connected, events.poll(10, TimeUnit.SECONDS))
            // Timestamps 0, 33 333 and 66 666, with the last flag true only for the first frame.
            repeat(3) { client.sendVideo(byteArrayOf(0, 0, 0, 1, 0x65, 1, 2, 3), it * 33_333L, it == 0) }
            // The sequence header, then the three frames.
            waitFor { ingest.videoMessages.get() == 4 }
            client.disconnect()
            waitFor { ingest.closed.get() == 1 }
            // A single connect yields exactly one publish at the ingest.
            assertEquals(1, ingest.published.get())
            // A deliberate stop reports nothing.
            assertNull(events.poll(200, TimeUnit.MILLISECONDS))
        } finally {
            // Stopped in finally so that a failed assertion doesn't leave the ingest running.
            ingest.stop()
        }
    }

    /**
     * Polls every 10 ms and throws IllegalStateException once 10 000 ms pass.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10) }
    }
}
