/*
 * Keeps the published import ids from the previous emission in a shared ref, so each update can
 * tell which ids are new.
 */
package video.pose.app.album

internal class PublishedJobsCollector(
    private val clips: OfflineAlbumClips,
    private val publishedIds: kotlin.jvm.internal.Ref.ObjectRef<Set<String>>,
) : kotlinx.coroutines.flow.FlowCollector<List<video.pose.app.album.imports.ImportStatus>> {
    override suspend fun emit(value: List<video.pose.app.album.imports.ImportStatus>) {
        val now = value.filter { it.published }.mapTo(HashSet()) { it.importId }
        clips.changed()
        // Refresh only when a newly published import appears.
        if (now.any { it !in publishedIds.element }) clips.refresh()
        // Replacing rather than merging means an id that drops out and returns refreshes again,
        // e.g. {a}, {}, {a} refreshes twice.
        publishedIds.element = now
    }
}
