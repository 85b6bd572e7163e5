package video.pose.app.ui.album

import video.pose.app.ui.album.player.comments.CommentFrames
import video.pose.app.ui.album.player.comments.CommentItem
import video.pose.app.ui.album.player.comments.CommentListHost
import video.pose.app.ui.album.player.comments.CommentsState
import video.pose.app.ui.album.player.comments.ComposerController
import video.pose.app.ui.album.player.comments.ThreadRef
import video.pose.app.ui.album.player.comments.VideoComments
import video.pose.app.ui.album.player.comments.VideoKey

/**
 * The presented comments UI for the player — everything the list, the composer, and their actions need.
 */
internal class PlayerThreadUi(
    val key: VideoKey,
    val state: CommentsState,
    val adapter: VideoComments,
    val host: CommentListHost,
    val frames: CommentFrames,
    val composer: ComposerController,
    val enabled: Boolean,
    val recovery: Boolean,
    val open: Boolean,
    val openAt: ThreadRef?,
    val writable: Boolean,
    val onOpen: (CommentItem) -> Unit,
    val onClose: () -> Unit,
    val onSeek: (CommentItem) -> Unit,
)
