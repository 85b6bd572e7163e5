/*
 * Checks two behaviours of the comment list with object implementations that record what reaches
 * them: a drawing may be moved only to a moment on the camera it was drawn on, and FollowState's
 * auto-scroll comes back after a menu closes only when the list was not scrolled by hand in
 * between. The controller gets the runTest scope, so the move it launches runs only once
 * advanceUntilIdle is called. Only then is what moveComment recorded read.
 */
package video.pose.app.ui.album.player.comments

import android.app.Application
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Moving a drawing to the paused frame: only on the camera it was drawn on, named in the menu; following the playhead around a menu. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommentListControllerTest {
    private val key = VideoKey("rider", "s1", "r1")
    /**
     * Every moment handed to moveComment; the first test expects exactly one.
     */
    private val moved = ArrayList<ThreadMoment>()
    /**
     * Every host toast; the test counts them but does not check their text.
     */
    private val toasts = ArrayList<String>()

    /**
     * The feed is always empty and every write except moveComment answers Unsupported, so only the
     * move path matters here.
     */
    private val comments = object : VideoComments {
        override fun comments(key: VideoKey, scope: ThreadScope?): StateFlow<CommentsState> =
            MutableStateFlow(CommentsState(emptyList(), emptyList(), 0, null, null, null, 0, null))
        override suspend fun postComment(draft: CommentDraft) = CommentWrite.Unsupported
        override suspend fun editComment(key: VideoKey, ref: ThreadRef, text: String, mentions: List<String>?, replyTo: ThreadRef?) = CommentWrite.Unsupported
        override suspend fun deleteComment(key: VideoKey, ref: ThreadRef) = CommentWrite.Unsupported
        // Records the moment and answers Pending, so an accepted move is seen only through this
        // list.
        override suspend fun moveComment(key: VideoKey, ref: ThreadRef, moment: ThreadMoment): CommentWrite {
            moved += moment
            return CommentWrite.Pending
        }
        override suspend fun locate(key: VideoKey, ref: ThreadRef): CommentRow? = null
        override fun loadOlder(key: VideoKey, section: String) = Unit
        override fun markSeen(key: VideoKey, refs: List<ThreadRef>) = Unit
    }

    private val host = object : CommentListHost {
        override fun toast(text: String) { toasts += text }
        override fun seek(item: CommentItem) = Unit
        override fun play(item: CommentItem) = Unit
        override fun reply(item: CommentItem) = Unit
        // The host offers no playhead; the test passes moments to spec and move directly.
        override fun currentMoment(): PlayheadMoment? = null
        // The "Angle " prefix lets the test tell that spec.moveAngleName came through this host.
        override fun angleName(cameraId: String) = "Angle $cameraId"
    }

    private val retranscriber = object : CommentRetranscriber {
        override fun canRetranscribe(item: CommentItem) = false
        override suspend fun retranscribe(key: VideoKey, item: CommentItem) = false
    }

    /**
     * A drawing on cam-a, stream st-a; its moment's third value is 1000 times the 1_000 ms anchor.
     */
    private val drawing = CommentItem(
        "d1", CommentKind.DRAWING, CommentAnchor.Moment(1_000L), "Ann", null, 0L, null,
        cameraId = "cam-a", moment = ThreadMoment("cam-a", "st-a", 1_000_000L), ref = ThreadRef("mark", "d1"),
    )

    @Test
    fun aDrawingMovesOnlyOnItsOwnCamera() = runTest {
        val controller = CommentListController(key, comments, retranscriber, host, this, null, true, true, true)
        val elsewhere = ThreadMoment("cam-b", "st-b", 3_000_000L)
        // Paused on cam-b, the move is refused as ANGLE and names the drawing's own camera, cam-a.
        val spec = controller.spec(drawing, elsewhere)
        assertEquals(MoveCheck.Refused(MoveRefusal.ANGLE, "cam-a"), spec.move)
        assertEquals("Angle cam-a", spec.moveAngleName)

        // Across this refused move to cam-b and the accepted one to cam-a, the test expects two
        // toasts in all but only one call to moveComment.
        controller.move(drawing, PlayheadMoment(elsewhere, 3_000L))
        val there = ThreadMoment("cam-a", "st-a", 3_000_000L)
        controller.move(drawing, PlayheadMoment(there, 3_000L))
        advanceUntilIdle()
        assertEquals(listOf(there), moved)
        assertEquals(2, toasts.size)
    }

    @Test
    fun followingResumesOnceTheMenuClosesUnlessTheListWasScrolled() {
        val follow = FollowState()
        // A menu opening turns auto-scroll off; closing it turns it back on with no pill.
        follow.begin(FollowBlocker.MENU)
        assertFalse(follow.autoScroll)
        follow.end(FollowBlocker.MENU)
        assertTrue(follow.autoScroll)
        assertFalse(follow.showPill)
        // A hand scroll before the menu keeps auto-scroll off after the menu closes and shows the
        // pill instead.
        follow.manualScroll()
        follow.begin(FollowBlocker.MENU)
        follow.end(FollowBlocker.MENU)
        assertFalse(follow.autoScroll)
        assertTrue(follow.showPill)
    }
}
