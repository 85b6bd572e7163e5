/*
 * Adapts a RunMarks store to MomentDrawing.MomentDeps for one rider and clip, reading that pair's
 * marks from the store's flow under a single RunKey. New drawings go through the store's plain add
 * with empty text, while drawing edits and removals go through the sync's revision-checked calls.
 */
package video.pose.app.album

import java.util.concurrent.CancellationException

/**
 * [MomentDrawing.MomentDeps] backed by a [RunMarks] store and its [RunMarksSync].
 */
class RunMarksMomentDeps(
    private val store: RunMarks,
    private val sync: RunMarksSync,
    private val riderId: String,
    private val clip: ClipKey,
) : MomentDrawing.MomentDeps {
    private val key = RunKey(riderId, clip)

    override fun marks(): List<RunMark> = store.marks.value[key] ?: emptyList()

    override suspend fun add(at: MomentDrawing.MomentAt, drawing: MarkDrawing): RunMark {
        val optimistic = RunMark(
            id = "", riderId = riderId, cameraId = at.cameraId, streamId = at.streamId,
            sourcePtsUs = at.sourcePtsUs, text = "", drawing = drawing, creator = "", pending = true,
            deleted = true,
        )
        // Any failure other than cancellation yields the pending optimistic mark with an empty id,
        // so the caller still gets a mark rather than an exception.
        val id = try {
            store.add(
                clip,
                riderId,
                at.cameraId,
                at.streamId,
                at.sourcePtsUs,
                "",
                drawing,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown first so the broader Exception handler below cannot swallow
            // it.
            throw error
        } catch (_: Exception) {
            return optimistic.copy(deleted = false)
        }
        // If the flow has not published the new id yet, the returned copy is marked not deleted.
        return marks().firstOrNull { it.id == id } ?: optimistic.copy(id = id, deleted = false)
    }

    override suspend fun editDrawing(
        mark: RunMark, drawing: MarkDrawing?, revision: Long,
    ): MomentDrawing.DrawEdit {
        // Marks of another rider are refused before reaching the sync.
        if (mark.riderId != riderId) return MomentDrawing.DrawEdit.FAILED
        return sync.drawIf(key, mark.id, drawing, revision)
    }

    override suspend fun removeIf(mark: RunMark, revision: Long): MomentDrawing.DrawEdit {
        if (mark.riderId != riderId) return MomentDrawing.DrawEdit.FAILED
        return sync.deleteIf(key, mark.id, revision)
    }
}
