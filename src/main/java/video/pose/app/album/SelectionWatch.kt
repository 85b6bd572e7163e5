package video.pose.app.album

import kotlin.jvm.internal.Ref

// Collects the selected clip of the held review channels.
internal class SelectionWatch(
    private val held: ReviewChannels,
    private val clips: OfflineAlbumClips,
) {

    suspend fun collectSelection() {
        // A fresh holder per call, so each collection starts with no previous selection.
        val previous = Ref.ObjectRef<String?>()
        held.selected.collect(SelectionCollector(clips, previous, held))
    }
}
