package video.pose.app.ui.album.player.comments

import android.app.Application
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import video.pose.app.album.ClipKey
import video.pose.app.album.RunKey

/** Writing a comment on a clip: the composer's draft, its mentions, the post and the stored draft. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ComposerControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val run = RunKey("rider", ClipKey("s1", "r1"))
    private val drafts = ComposerDrafts(PrefsDraftStorage(app))
    private val draftKey = DraftKey("account", run)
    private val posted = ArrayList<CommentDraft>()
    private val sent = ArrayList<ThreadRef?>()
    private val notices = ArrayList<String>()

    private val comments = object : VideoComments {
        override fun comments(key: VideoKey, scope: ThreadScope?): StateFlow<CommentsState> =
            MutableStateFlow(CommentsState(emptyList(), emptyList(), 0, null, null, null, 0, null))
        override suspend fun postComment(draft: CommentDraft): CommentWrite {
            posted += draft
            return CommentWrite.Ok(ThreadRef("mark", draft.itemId))
        }
        override suspend fun editComment(key: VideoKey, ref: ThreadRef, text: String, mentions: List<String>?, replyTo: ThreadRef?) = CommentWrite.Unsupported
        override suspend fun deleteComment(key: VideoKey, ref: ThreadRef) = CommentWrite.Unsupported
        override suspend fun moveComment(key: VideoKey, ref: ThreadRef, moment: ThreadMoment) = CommentWrite.Unsupported
        override suspend fun locate(key: VideoKey, ref: ThreadRef): CommentRow? = null
        override fun loadOlder(key: VideoKey, section: String) = Unit
        override fun markSeen(key: VideoKey, refs: List<ThreadRef>) = Unit
    }

    private val takes = object : ComposerTakes {
        override suspend fun lookup(key: RunKey, ref: String) = TakeLookup.Gone
        override suspend fun commit(key: RunKey, anchor: ComposerMoment, take: TakeResult, presentation: TakePresentation) = TakeReceipt.Failed
        override suspend fun drop(key: RunKey, ref: String) = Unit
    }

    private val host = object : ComposerHost {
        override fun atAnchor(anchor: ComposerMoment) = true
        override fun seekToAnchor(anchor: ComposerMoment) = Unit
        override fun startTake(anchor: ComposerMoment, attempt: Int) = Unit
        override fun finishTake() = Unit
        override fun draw(draft: ComposerDraft) = Unit
        override fun playTake(take: TakeResult) = Unit
        override fun abandonTake(ref: String) = Unit
        override fun notice(text: String) { notices += text }
        override fun legacyVoiceover() = Unit
        override fun sent(ref: ThreadRef?) { sent += ref }
    }

    private fun TestScope.controller() =
        ComposerController(run, draftKey, drafts, comments, takes, host, this, clock = { 0L })

    private val moment = ComposerMoment("cam-a", "stream-1", sourcePtsUs = 2_000_000L, ms = 2_000L)

    @Test
    fun aNoteWithAMentionPostsAtItsMomentAndLeavesNoDraft() = runTest {
        val composer = controller()
        composer.open(moment)
        composer.setText("nice @A")
        composer.pickMention("u-ann", "Ann", "nice @Ann ", at = 5)
        // A mention whose name was typed over is not sent.
        composer.pickMention("u-bob", "Bob", "nice @Ann @Bob ", at = 10)
        composer.setText("nice @Ann well done")
        composer.pillTap()
        advanceUntilIdle()

        assertEquals(emptyList<String>(), notices)
        val post = posted.single()
        assertEquals("nice @Ann well done", post.text)
        assertEquals(listOf("u-ann"), post.mentions)
        assertEquals(ThreadMoment("cam-a", "stream-1", 2_000_000L), post.moment)
        assertEquals(listOf(ThreadRef("mark", post.itemId)), sent)
        assertNull(composer.draft)
        assertNull(drafts.load(draftKey))
    }

    @Test
    fun aDismissedDraftComesBackWhenTheComposerOpensAgain() = runTest {
        val first = controller()
        first.open(moment)
        first.setText("keep this")
        first.dismiss()
        assertNull(first.draft)

        // A new screen over the same clip finds the stored draft, at its own moment.
        val again = controller()
        again.open(moment.copy(sourcePtsUs = 9_000_000L, ms = 9_000L))
        assertEquals("keep this", again.draft?.text)
        assertEquals(moment, again.draft?.moment)
        assertEquals(emptyList<CommentDraft>(), posted)
    }
}
