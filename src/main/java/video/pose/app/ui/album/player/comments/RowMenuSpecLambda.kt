/*
 * Lookup whose Nothing? return type lets it yield only null.
 */
package video.pose.app.ui.album.player.comments

/** 对任意字符串都返回 null 的查找。 */
internal object RowMenuSpecNullLookup : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? = null
}
