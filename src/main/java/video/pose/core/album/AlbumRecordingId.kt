package video.pose.core.album

/**
 * Client recording identity. Exact case-sensitive tuple: an id that differs only by case is a
 * different recording.
 */
data class AlbumRecordingId(
    val cameraDeviceId: String,
    val streamId: String,
) : Comparable<AlbumRecordingId> {
    init {
        require(cameraDeviceId.isNotEmpty() && streamId.isNotEmpty())
    }

    /**
     * Orders by streamId before cameraDeviceId, so one stream's recordings sort together across
     * cameras.
     */
    override fun compareTo(other: AlbumRecordingId): Int =
        compareValuesBy(this, other, AlbumRecordingId::streamId, AlbumRecordingId::cameraDeviceId)
}
