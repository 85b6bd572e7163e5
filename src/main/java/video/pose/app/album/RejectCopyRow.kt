/*
 * Copy-row check that rejects every row by returning false.
 */
package video.pose.app.album

internal object RejectCopyRow : suspend (AlbumCopyRow) -> Boolean {
    override suspend operator fun invoke(row: AlbumCopyRow): Boolean = false
}
