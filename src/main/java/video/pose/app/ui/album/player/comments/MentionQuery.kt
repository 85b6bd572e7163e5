package video.pose.app.ui.album.player.comments

/** An in-progress `@`-mention — [query] typed so far, [start] the `@`'s index. */
internal data class MentionQuery(val query: String, val start: Int)
