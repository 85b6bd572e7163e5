/*
 * Tests two pure functions with no database or server. recycledClip turns an AlbumLifecycleRow and
 * a map from camera id to name into a recycle-bin clip. parseChanges reads one JSON page of
 * lifecycle changes.
 */
package video.pose.app.album

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The recycle bin's rules: what a lifecycle row shows as and which changes count. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlbumLifecycleTest {
    /**
     * The row's display JSON supplies the title, the camera ids and the rider. The camera ids are
     * turned into names through the map passed to recycledClip.
     */
    private val display = """{"title":"Jump","createdWallEpochMs":5,"cameras":["c1"],"rider":"r9"}"""

    @Test fun aTrashedRowShowsAsADeletedClipUntilItsRestoreWindowCloses() {
        // The 99L in the row comes back as restoreUntilMs. SCOPE_LOCAL makes accountWide false.
        val row = AlbumLifecycleRow("me", "s", "r", "TRASH", 10L, 99L, true, 10L, display, SCOPE_LOCAL)
        val clip = recycledClip(row, mapOf("c1" to "Front"))!!
        assertEquals(ClipKey("s", "r"), clip.key)
        assertEquals(99L, clip.restoreUntilMs)
        assertTrue(clip.deletionPending)
        assertFalse(clip.restorePending)
        assertFalse(clip.accountWide)
        assertEquals("Front", clip.angles.single().cameraName)
        assertEquals("r9", clip.riderId)
        // A row without its display metadata cannot be shown.
        assertNull(recycledClip(row.copy(displayJson = null), emptyMap()))
    }

    @Test fun changesOfUnknownStatesAreDroppedAndTheRiderIsKept() {
        val page = parseChanges(
            """{"items":[{"sessionId":"s","runId":"r","state":"TRASH","deletedAt":"7","riderId":"r9"},
               {"sessionId":"s","runId":"x","state":"LOST"}],"cursor":"c","next":null}""",
        )
        // The LOST item is dropped and only run r is kept.
        assertEquals(listOf("r"), page.items.map { it.runId })
        // deletedAt is sent as the string "7" and comes back as 7L milliseconds.
        assertEquals(7L, page.items.single().deletedAtMs)
        assertEquals("r9", page.items.single().rider)
    }
}
