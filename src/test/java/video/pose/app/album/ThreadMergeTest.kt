/*
 * Checks ThreadMerge's rules for folding server items and headers into stored rows and cards. A
 * row held at revision 2, seq 10 refuses an item at revision 1 even though its seq 20 is higher.
 * It accepts the equal item and a later revision. A Tombstone then marks the row deleted, keeps
 * the author name, and makes it refuse a later live item. For cards, a header with lower activity
 * or a null id yields null, while higher activity yields a new card.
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
import video.pose.app.album.threads.AnchorScope
import video.pose.app.album.threads.ItemBody
import video.pose.app.album.threads.ItemOrigin
import video.pose.app.album.threads.RefKind
import video.pose.app.album.threads.ThreadAnchor
import video.pose.app.album.threads.ThreadAuthor
import video.pose.app.album.threads.ThreadHeader
import video.pose.app.album.threads.ThreadItem
import video.pose.app.album.threads.ThreadMerge
import video.pose.app.album.threads.ThreadRef
import video.pose.app.album.threads.VideoKey

/** How server thread items and headers fold into what the comment store keeps. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThreadMergeTest {
    private val key = VideoKey("rider", "s", "r")
    private val ref = ThreadRef(RefKind.NOTE, "n1")

    /**
     * Only revision and seq vary between the items built here. All share the one ref, the author
     * "Ann" and the note body "hi".
     */
    private fun live(revision: Long, seq: Long) = ThreadItem.Live(
        ref, 1, 1, ItemOrigin.LIVE, revision, seq, ThreadAuthor("d", "a", "Ann"), 5,
        ThreadAnchor(AnchorScope.VIDEO, null, null), emptyList(), null, ItemBody.Note("hi"),
    )

    @Test fun onlyALaterItemReplacesTheHeldOneAndADeletedItemStaysDeleted() {
        val held = ThreadMerge.row("ns", "t", key, live(2, 10), null)
        assertFalse(ThreadMerge.accepts(held, live(1, 20)))
        assertTrue(ThreadMerge.accepts(held, live(2, 10)))
        assertTrue(ThreadMerge.accepts(held, live(3, 11)))
        val gone = ThreadMerge.row("ns", "t", key, ThreadItem.Tombstone(ref, 1, 3, 12), held)
        assertTrue(gone.deleted)
        assertEquals("Ann", gone.authorName)
        assertFalse(ThreadMerge.accepts(gone, live(4, 13)))
    }

    @Test fun aCardIsNotRolledBackToAnEarlierActivity() {
        // Only activity varies. The header's id is "t", which the last case replaces with null.
        fun header(activity: Long?) = ThreadHeader("t", key, "g", 1, 1, activity, 2, 0, 1, null, ref, "Run", null)
        val card = ThreadMerge.card("ns", header(5), null)!!
        assertNull(ThreadMerge.card("ns", header(4), card))
        assertEquals(6L, ThreadMerge.card("ns", header(6), card)!!.activitySeq)
        assertNull(ThreadMerge.card("ns", header(5).copy(id = null), card))
    }
}
