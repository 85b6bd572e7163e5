/*
 * Suspend function that returns the given rows unchanged and ignores the flag.
 */
package video.pose.app.album.imports

internal class RowsPassThrough : suspend (List<ImportJobRow>, Boolean) -> List<ImportJobRow> {
    override suspend fun invoke(rows: List<ImportJobRow>, flag: Boolean): List<ImportJobRow> = rows
}
