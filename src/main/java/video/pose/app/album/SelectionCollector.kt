package video.pose.app.album

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Reports selection changes and refreshes the clips when the new selection needs a walk.
internal class SelectionCollector(
    private val clips: OfflineAlbumClips,
    private val previous: Ref.ObjectRef<String?>,
    private val held: ReviewChannels,
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        // Runs on every emission, null included, before the walk check.
        clips.changed()
        // The previous key is the last non-null one, so after A, null, A it is still A.
        if (selectionNeedsWalk(previous.element, value, held.walked)) clips.refresh()
        // A null selection keeps the last real key, so later selections compare against it
        if (value != null) previous.element = value
    }

}
