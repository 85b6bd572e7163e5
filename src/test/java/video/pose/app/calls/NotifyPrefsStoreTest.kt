/*
 * Checks NotifyPrefsStore's writes against a scripted FakeRemote. A write first fetches prefs for
 * their revision, and a stale-revision refusal makes it fetch again and repeat the write at the
 * new revision. Each test polls prefs until the expected revision lands, because the store works
 * on its own Default-dispatcher scope.
 */
package video.pose.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NotifyPrefsStoreTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val remote = FakeRemote()
    private val store = NotifyPrefsStore(remote, scope)

    @After fun stop() = scope.cancel()

    @Test fun aStaleRevisionRefetchesAndWritesAgainAtTheFreshRevision() = runBlocking {
        remote.prefsReplies += CallReply.Ok(NotifyPrefs(revision = 1))
        remote.prefsReplies += CallReply.Ok(NotifyPrefs(revision = 2))
        // This 409 stale_revision refusal answers the first write at revision 1 and forces the
        // refetch that yields revision 2; the second write then succeeds as revision 3.
        remote.putPrefsReplies += CallReply.Refused(409, "stale_revision", false, null)
        remote.putPrefsReplies += CallReply.Ok(NotifyPrefs(revision = 3, global = GlobalNotify("silent")))
        store.setGlobalMode("silent")
        withTimeout(30_000) { while (store.prefs.value?.revision != 3L) delay(10) }
        assertEquals(listOf("prefs", "putPrefs 1 silent null", "prefs", "putPrefs 2 silent null"), remote.log)
        // g1 has no channel override, so the global mode applies.
        assertEquals("silent", store.modeFor("g1"))
        assertFalse(store.failed.value)
    }

    @Test fun aChannelOverrideWinsOverTheGlobalMode() = runBlocking {
        remote.prefsReplies += CallReply.Ok(NotifyPrefs(revision = 1))
        remote.putPrefsReplies += CallReply.Ok(NotifyPrefs(revision = 2, channels = mapOf("g1" to ChannelNotify("off"))))
        store.setChannelMode("g1", "off")
        withTimeout(30_000) { while (store.prefs.value?.revision != 2L) delay(10) }
        assertEquals("putPrefs 1 null (g1, off)", remote.log.last())
        assertEquals("off", store.modeFor("g1"))
        // g2 has neither an override nor a global mode, and the store answers "ring".
        assertEquals("ring", store.modeFor("g2"))
    }
}
