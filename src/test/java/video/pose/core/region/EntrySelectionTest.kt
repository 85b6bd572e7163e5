/*
 * Checks EntrySelection, which rewrites request urls from the canonical entry host to a chosen
 * regional entry. After a connect failure it probes each listed entry's health url and moves to
 * the fastest one. choose keeps a reachable canonical host unless another entry is much faster.
 * approved admits only bare https subdomains of the canonical host.
 */
package video.pose.core.region

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EntrySelectionTest {
    private val canonical = "https://entry.example"
    private val jp = "https://jp.entry.example"
    private val us = "https://us.entry.example"

    @Test
    fun aConnectFailureMovesRequestsToTheFastestHealthyEntry() = runBlocking {
        val latency = mapOf("$jp/media/v4/health" to 80L, "$us/media/v4/health" to 30L)
        // Latency is looked up by health url: us answers in 30 and jp in 80. The probe runs in
        // this test's scope, and the last lambda always answers true.
        val selection = EntrySelection(canonical, listOf(jp, us), { latency[it] }, this, { true })

        selection.connectFailed("$canonical/media/v4/chat")
        // runBlocking runs the probe on the test's own thread, so the test must yield until
        // current changes.
        while (selection.current == canonical) kotlinx.coroutines.yield()

        assertEquals(us, selection.current)
        // Only urls on the canonical host are rewritten, keeping path and query; others pass
        // through unchanged.
        assertEquals("$us/media/v4/chat?x=1", selection.resolve("$canonical/media/v4/chat?x=1"))
        assertEquals("https://other.example/a", selection.resolve("https://other.example/a"))
    }

    @Test
    fun aReachablePrimaryIsLeftOnlyForAnEntryMuchFaster() {
        // A gap of 250 against 100 is not enough to leave the canonical host, while 400 against
        // 150 is. With no latencies at all, the canonical host stays.
        assertEquals(canonical, EntrySelection.choose(canonical, mapOf(canonical to 250L, jp to 100L)))
        assertEquals(jp, EntrySelection.choose(canonical, mapOf(canonical to 400L, jp to 150L)))
        assertEquals(canonical, EntrySelection.choose(canonical, mapOf(canonical to null, jp to null)))
    }

    @Test
    fun onlyBareHttpsSubdomainsOfTheCanonicalHostAreApproved() {
        assertEquals(true, EntrySelection.approved(canonical, jp))
        assertEquals(false, EntrySelection.approved("https://app.example", jp))
        assertEquals(false, EntrySelection.approved(canonical, "http://jp.entry.example"))
        assertEquals(false, EntrySelection.approved(canonical, "https://jp.entry.example/x"))
    }
}
