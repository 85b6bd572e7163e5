/*
 * Supplies a RunMarks with no marks: the flow always holds an empty map, add always throws, and
 * remove and clear return without doing anything.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Empty [RunMarks]: holds no marks and refuses to add any. */
object EmptyRunMarks : RunMarks {
    override val marks: StateFlow<Map<RunKey, List<RunMark>>> = MutableStateFlow(emptyMap())

    /**
     * error throws IllegalStateException, so a caller never gets a mark id back and has to expect
     * the exception.
     */
    override suspend fun add(
        key: ClipKey,
        riderId: String,
        cameraId: String,
        streamId: String,
        sourcePtsUs: Long,
        text: String,
        drawing: MarkDrawing?,
    ): String = error("no shared marks here")

    override suspend fun remove(key: ClipKey, riderId: String, id: String) = Unit

    override suspend fun clear(key: ClipKey, riderId: String) = Unit
}
