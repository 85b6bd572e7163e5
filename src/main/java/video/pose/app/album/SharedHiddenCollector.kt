/*
 * Stores each emitted clip-to-hidden map on the album, then notifies it of the change.
 */
package video.pose.app.album

internal class SharedHiddenCollector(private val clips: OfflineAlbumClips) :
    kotlinx.coroutines.flow.FlowCollector<Map<ClipKey, Boolean>> {
    override suspend fun emit(value: Map<ClipKey, Boolean>) {
        clips.sharedHidden = value
        clips.changed()
    }
}
