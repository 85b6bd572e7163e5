/*
 * Collector that empties clips.fixed, then notifies the album; the emitted map's contents are
 * ignored.
 */
package video.pose.app.album

internal class FixedClearCollector(private val clips: OfflineAlbumClips) :
    kotlinx.coroutines.flow.FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) {
        clips.fixed.clear()
        clips.changed()
    }
}
