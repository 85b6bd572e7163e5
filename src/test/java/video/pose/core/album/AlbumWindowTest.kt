/*
 * Checks the ordering of AlbumRunCursor and the restart of AlbumWindow. Sorting puts trusted dated
 * cursors first, with the later time ahead, then the undated one, and last the one whose trust
 * flag is false. start() keeps limit and query and returns after, generation and planRevision to
 * their defaults.
 */
package video.pose.core.album

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AlbumWindowTest {
    @Test
    fun windowsPageNewestDatedRunsFirstThenUndatedAndRestartFromTheTop() {
        val day = 1_700_000_000_000L
        val older = AlbumRunCursor.of(day, true, "s", "a")
        val newer = AlbumRunCursor.of(day + 1, true, "s", "b")
        val untrusted = AlbumRunCursor.of(day + 2, false, "s", "c")
        val undated = AlbumRunCursor.of(null, true, "r", "d")
        // The input is shuffled, so the expected order can only come from compareTo. day+1 sorts
        // before day, then the null time, and the false flag comes last even though its time,
        // day+2, is the latest.
        assertEquals(listOf(newer, older, undated, untrusted), listOf(untrusted, older, undated, newer).sorted())

        val window = AlbumWindow(after = newer, limit = 20, query = AlbumRunQuery.Unresolved, generation = 4, planRevision = 2)
        // A window that was paged forward and bumped in generation and planRevision compares equal
        // to a fresh one after start().
        assertEquals(AlbumWindow(limit = 20, query = AlbumRunQuery.Unresolved), window.start())
    }
}
