/*
 * Flow collector that ignores each emitted map's contents and only calls clips.changed().
 */
package video.pose.app.album

internal class ChangeNotifyCollector(private val clips: OfflineAlbumClips) :
    kotlinx.coroutines.flow.FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) {
        clips.changed()
    }
}
