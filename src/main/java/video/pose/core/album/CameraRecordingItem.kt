/*
 * Album list entry for one Camera stream, keyed by its recording id, with its unresolved and hide
 * flags read from its state.
 */
package video.pose.core.album

data class CameraRecordingItem(
    val id: AlbumRecordingId,
    override val date: AlbumDisplayDate,
    val duration: AlbumDuration?,
    val participants: List<AlbumRunId>?,
    val state: CameraRecordingState,
) : AlbumListItem {
    override val key: AlbumItemKey get() = AlbumItemKey.Recording(id)
    override val cameraIds: Set<String> get() = setOf(id.cameraDeviceId)
    override val unresolved: Boolean get() = state.unresolved
    override val hideAllowed: Boolean get() = state.hideAllowed
    /**
     * Rider ids in participant order with repeats dropped; null when participants is null.
     */
    val riderIds: List<String>? get() = participants?.map { it.riderDeviceId }?.distinct()
}
