/*
 * Records each CommentListHost action as a "kind:id" or "toast:text" string in calls, in call
 * order. currentMoment returns the mutable moment, which starts at camera cam1, stream s1, pts
 * 23_000_000.
 */
package video.pose.app.ui.album.player.comments

internal open class FakeListHost : CommentListHost {
    val calls = arrayListOf<String>()
    var moment: PlayheadMoment = PlayheadMoment(ThreadMoment("cam1", "s1", 23_000_000L), 23_000L)
    override fun seek(item: CommentItem) {
        calls += "seek:${item.id}"
    }
    override fun play(item: CommentItem) {
        calls += "play:${item.id}"
    }
    override fun reply(item: CommentItem) {
        calls += "reply:${item.id}"
    }
    override fun currentMoment() = moment
    override fun toast(text: String) {
        calls += "toast:$text"
    }
}
