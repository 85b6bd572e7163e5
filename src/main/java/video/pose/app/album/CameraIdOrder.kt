package video.pose.app.album

// Orders rows by camera id
class CameraIdOrder : Comparator<AlbumCopyRow> {
    /**
     * Ascending by cameraId; equal ids give 0, so a stable sort keeps their order.
     */
    override fun compare(a: AlbumCopyRow, b: AlbumCopyRow): Int = compareValues(a.cameraId, b.cameraId)
}
