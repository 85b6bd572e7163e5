/*
 * Identifies one hidden item by owner, kind, scope and item id.
 */
package video.pose.app.album

data class AlbumHiddenRow(
    val owner: String,
    val kind: String,
    val scopeId: String,
    val itemId: String,
) {
    companion object {
        const val RUN = "run"
    }
}
