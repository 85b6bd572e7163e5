package video.pose.app.ui.album.player.comments

/** Nothing on hand: every note reports it cannot be retranscribed, and any attempt reports false. */
object NoRetranscribe : CommentRetranscriber {
    override fun canRetranscribe(item: CommentItem): Boolean = false

    /**
     * Returns false without trying, even if canRetranscribe was skipped.
     */
    override suspend fun retranscribe(key: VideoKey, item: CommentItem): Boolean = false
}
