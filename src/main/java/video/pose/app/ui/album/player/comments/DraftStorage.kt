/*
 * A string key-value store for drafts; `get` returns a nullable String.
 */
package video.pose.app.ui.album.player.comments

interface DraftStorage {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
