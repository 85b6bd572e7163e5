/*
 * Resumes the current AnnotationReplay when visibility turns true, but only while the graph still
 * holds the mount this collector was built with.
 */
package video.pose.app

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import video.pose.app.album.AnnotationReplay
import video.pose.app.media.originals.OriginalsMount

internal class AppGraphAlbumPartsVisibility(
    private val graph: AppGraph,
    private val mount: OriginalsMount,
    private val annotationReplay: Ref.ObjectRef<AnnotationReplay>,
) : FlowCollector<Boolean> {
    override suspend fun emit(visible: Boolean) {
        // False emissions do nothing. The mount check is by identity, and the resume is skipped if
        // the replay ref has not been set yet.
        if (visible && graph.mounted === mount) annotationReplay.element?.resume()
    }
}
