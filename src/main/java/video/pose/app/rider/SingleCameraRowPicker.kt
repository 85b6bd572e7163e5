package video.pose.app.rider

import video.pose.app.album.AlbumAuthority

/** The single row for the camera, or null when there is not exactly one row
 * or the authority denies the camera that row. */
internal class SingleCameraRowPicker(
    private val authority: AlbumAuthority,
    private val camera: String,
) {
    suspend operator fun invoke(rows: List<String>, tick: Long): String? {
        // Zero rows or two or more rows return null before the authority is consulted.
        val row = rows.singleOrNull() ?: return null
        return if (authority.deniesCamera(camera, row)) null else row
    }
}
