package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector

/**
 * Writes each emitted mark map into marks.published, replacing its previous value.
 */
private class PublishedCollector<T>(private val marks: RoomRunMarks) : FlowCollector<Map<RunKey, List<RunMark>>> {
    override suspend fun emit(value: Map<RunKey, List<RunMark>>) { marks.published.value = value }
}
