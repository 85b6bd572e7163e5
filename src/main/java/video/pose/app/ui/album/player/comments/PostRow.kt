package video.pose.app.ui.album.player.comments

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/** Waits for the first comments state holding a row that refers to this draft in a live, sending, failed or frozen state. */
internal class PostRow(private val controller: ComposerController, private val draft: ComposerDraft) {
    /**
     * Suspends until a matching state arrives and returns that whole state; rows with a null ref
     * never match, nor do rows in other states.
     */
    suspend operator fun invoke(scope: CoroutineScope): CommentsState =
        controller.adapter.comments(VideoKey.of(controller.key), null).first { state ->
            state.rows.any { row ->
                row.ref?.id == draft.id && row.state in setOf(
                    CommentRowState.LIVE,
                    CommentRowState.SENDING,
                    CommentRowState.FAILED,
                    CommentRowState.FROZEN,
                )
            }
        }
}
