/*
 * Checks that StreamTimingVetoTransport hands owed vetoes to the engine in stream-id order and
 * ends a slice at the first backend failure. The fake store pages unacknowledged vetoes after a
 * given id. The fake backend throws once, on the second put overall, which is for s2. The first
 * slice therefore acknowledges only s1 and reports retrying with the error text. The next slice
 * sends s2 and then s3.
 */
package video.pose.core.cloud

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StreamTimingVetoTransportTest {
    @Test
    fun owedVetoesAreAcknowledgedUntilTheBackendAsksForALaterRetry() = runBlocking {
        // A sorted map keeps the values in id order, so unacknowledged pages s1, s2, s3 in turn.
        val owed = sortedMapOf(
            "s1" to StreamTimingVeto("s1", "cam-1", "clock_jump"),
            "s2" to StreamTimingVeto("s2", "cam-1", "clock_jump"),
            "s3" to StreamTimingVeto("s3", "cam-1", "clock_jump"),
        )
        val acked = mutableSetOf<String>()
        val store = object : StreamTimingVetoStore {
            // Returns the ids after afterStreamId that are not yet acknowledged, at most limit of
            // them.
            override suspend fun unacknowledged(afterStreamId: String, limit: Int) =
                owed.values.filter { it.streamId > afterStreamId && it.streamId !in acked }.take(limit)
            override suspend fun markAcknowledged(streamId: String, atEpochMs: Long) { acked += streamId }
            override suspend fun acknowledgedCount() = acked.size.toLong()
        }
        val sent = mutableListOf<String>()
        val backend = object : StreamTimingVetoBackend {
            override suspend fun put(streamId: String, body: String): StreamTimingVetoAnswer {
                sent += streamId
                // The throw fires only when s2 is the second put overall; once sent is cleared, s2
                // is the first put and is accepted.
                if (streamId == "s2" && sent.size == 2) throw OriginalsBackendException("busy")
                return StreamTimingVetoAnswer.Accepted
            }
        }
        // The clock lambda always answers 1.
        val engine = StreamTimingVetoEngine(store, backend) { 1L }
        // Both flows emit true once, and the transport runs in this test's coroutine scope.
        val transport = StreamTimingVetoTransport(store, engine::deliver, flowOf(true), flowOf(true),
            CoroutineScope(coroutineContext), { 0L })

        // The !! requires slice to return a status after the failure.
        val status = transport.slice(15_000L)!!
        assertEquals(listOf("s1", "s2"), sent)
        assertEquals(setOf("s1"), acked)
        assertEquals("retrying", status.phase)
        assertEquals(1, status.owed)
        assertEquals("busy", status.retrying)

        // Clearing sent makes s2 the first put of the next slice, so the backend accepts it.
        sent.clear()
        transport.slice(15_000L)
        assertEquals(listOf("s2", "s3"), sent)
        assertEquals(setOf("s1", "s2", "s3"), acked)
    }
}
