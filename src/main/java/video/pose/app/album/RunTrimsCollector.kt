package video.pose.app.album

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Publishes run trims by clip key; rows that fail to build a RunTrim are skipped.
private class RunTrimsCollector<T>(
    private val trims: RoomClipTrims,
    private val scope: CoroutineScope,
) : FlowCollector<List<RunTrimRow>> {

    override suspend fun emit(value: List<RunTrimRow>) {
        // Replaces the whole map on each emission. A failing RunTrim constructor drops only its
        // row, and repeated clip keys keep the last row.
        trims._runTrims.value = value.mapNotNull { row ->
            runCatching { RunTrim(row.fromMs, row.toMs) }.getOrNull()?.let {
                ClipKey(row.sessionId, row.runId) to it
            }
        }.toMap()
    }

}
