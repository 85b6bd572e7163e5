/*
 * Maps a creator and account id to a readable name.
 */
package video.pose.app.ui.album.player.comments

fun interface CommentNames {
    /** accountId → 可读名。 */
    fun name(creator: String, accountId: String): String
}
