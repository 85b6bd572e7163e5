/*
 * Tells the current AnnotationReplay that something changed each time a principal value arrives,
 * but only while the graph still holds the mount it was built with.
 */
package video.pose.app

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import video.pose.app.album.AnnotationReplay
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.speech.SpeechPrincipal

internal class AppGraphAlbumPartsChangedCollector(
    private val graph: AppGraph,
    private val mount: OriginalsMount,
    private val annotationReplay: Ref.ObjectRef<AnnotationReplay>,
) : FlowCollector<Pair<SpeechPrincipal, Long>?> {
    override suspend fun emit(value: Pair<SpeechPrincipal, Long>?) {
        // The match is by identity, so after a remount this collector does nothing. The emitted
        // value, null included, is ignored, and nothing happens while the replay ref is still
        // unset.
        if (graph.mounted === mount) annotationReplay.element?.changed()
    }
}
