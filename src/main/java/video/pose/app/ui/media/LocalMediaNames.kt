/*
 * Answers name searches from in-memory data by case-insensitive substring match. It checks folder
 * names of the optional channel and of the public library, then titles of non-hidden clips and
 * public live items. Folder hits always come before video hits.
 */
package video.pose.app.ui.media

import video.pose.app.album.Clip
import video.pose.app.album.library.LibraryView
import video.pose.app.ui.t

/** on-device catalog that searches folder and video names of the channel, the public library and local clips. */
class LocalMediaNames(
    private val clips: List<Clip>,
    private val channel: LibraryView?,
    private val `public`: LibraryView,
) : MediaNameCatalog {
    override fun names(q: String, limit: Int): List<MediaNameHit> {
        // Both sides are lowercased, so " Run " matches a clip titled "Morning RUN".
        val needle = q.trim().lowercase()
        // A blank query returns nothing instead of every name.
        if (needle.isEmpty()) return emptyList()
        // Channel folders pass null to folderParents, while public folders pass the localized
        // Public label.
        val folders = channel?.folders?.values.orEmpty()
            .filter { needle in it.name.lowercase() }
            .map { MediaNameHit(true, it.id, it.name, folderParents(channel, it, null)) } +
            `public`.folders.values
                .filter { needle in it.name.lowercase() }
                .map { MediaNameHit(true, it.id, it.name, folderParents(`public`, it, t("Public", "\u516c\u4f17\u5a92\u4f53"))) }
        // The run: and demo: prefixes keep ids from the two video sources apart.
        val videos = clips.filter { !it.hidden && needle in it.title.lowercase() }
            .map { MediaNameHit(false, "run:${it.key.sessionId}/${it.key.runId}", it.title) } +
            `public`.liveItems()
                .filter { needle in it.title.lowercase() }
                .map { MediaNameHit(false, "demo:${it.id}", it.title, it.uploaderName) }
        // Folders come first, so a small limit can drop every video hit.
        return (folders + videos).take(limit)
    }
}
