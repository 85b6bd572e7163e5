package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlin.math.abs
import video.pose.app.album.MarkDrawing.Shape

/**
 * Drawing on a moment goes through a carrier mark. A carrier with no text and no audio
 * is quiet: the record of a stroke, not a note, so it belongs either to the stroke or
 * to nothing.
 *
 * Every edit of an existing carrier names the revision its row was read at.
 */
object MomentDrawing {

    /** Marks are matched to a moment within this many microseconds of its source clock. */
    const val SAME_FRAME_US = 2_000L

    /** The moment a drawing is placed on: camera, stream and source timestamp. */
    data class MomentAt(val cameraId: String, val streamId: String, val sourcePtsUs: Long)

    /** Outcome of an edit of a carrier; [revision] is the carrier's edit counter when known. */
    data class DrawEdit(
        val ok: Boolean,
        val revision: Long? = null,
        val conflict: Boolean = false,
        val unknown: Boolean = false,
    ) {
        companion object {
            val FAILED = DrawEdit(false)
            val UNKNOWN = DrawEdit(false, unknown = true)
        }
    }

    /** Everything the moment surface needs, injected. */
    interface MomentDeps {
        fun marks(): List<RunMark>
        /** Creates a carrier mark at [at] holding [drawing]. */
        suspend fun add(at: MomentAt, drawing: MarkDrawing): RunMark
        /** Replaces the carrier's drawing at [revision]; a null drawing clears it. */
        suspend fun editDrawing(mark: RunMark, drawing: MarkDrawing?, revision: Long): DrawEdit
        /** Removes the carrier at [revision]. */
        suspend fun removeIf(mark: RunMark, revision: Long): DrawEdit
    }

    /** Quiet carrier: no text and no audio. */
    fun isQuiet(mark: RunMark): Boolean = mark.text.isBlank() && mark.audio == null

    /**
     * @return the shape to store, with long pen strokes decimated once, or null if it
     *   cannot be a v1 stroke.
     */
    fun stored(shape: Shape): Shape? {
        // Only pens over 128 points are decimated, and the decimated shape must still pass the v1
        // check.
        val candidate = if (shape is Shape.Pen && shape.points.size > 128) {
            shape.copy(points = MarkDrawing.decimate(shape.points))
        } else shape
        return candidate.takeIf { isV1(it) }
    }

    /**
     * Add a stroke to the quiet carrier at [at]. When there is none, the combined drawing
     * is not v1, or the edit fails, a new carrier holding only this stroke is minted.
     *
     * @return null when the shape cannot be stored, the edit's outcome is unknown, or the
     *   mint failed.
     */
    suspend fun addToMoment(d: MomentDeps, at: MomentAt, shape: Shape): Held? {
        val s = stored(shape) ?: return null
        val existing = markAt(d.marks(), at)
        if (existing != null) {
            // The new stroke is appended, so its index is next.lastIndex.
            val next = (existing.drawing?.shapes ?: emptyList()) + s
            if (isV1(next)) {
                val r = guarded { d.editDrawing(existing, MarkDrawing(next), existing.textRevision) }
                if (r.ok) return Held(existing.id, s, next.lastIndex, r.revision)
                // An edit of unknown outcome mints no second carrier.
                if (r.unknown) return null
            }
        }
        val mark = d.add(at, MarkDrawing(listOf(s)))
        // A pending carrier gets a null revision, so undo refuses this hold until a confirmed one
        // replaces it.
        return if (mark.failed) null
               else Held(mark.id, s, index = 0, revision = mark.textRevision.takeIf { !mark.pending })
    }

    /**
     * Undo removes [held]'s own stroke, and only with the revision it holds and while the
     * stroke is still at its index.
     *
     * @return whether the edit succeeded. A carrier left without strokes is removed whole
     *   when quiet, otherwise its drawing is cleared.
     */
    suspend fun undoAdd(d: MomentDeps, held: Held): Boolean {
        val revision = held.revision ?: return false
        val mark = d.marks().singleOrNull { it.id == held.id } ?: return false
        if (mark.deleted || mark.pending || mark.failed) return false
        // A changed revision means the carrier was edited after the add, so an undo would
        // overwrite that later edit.
        if (mark.textRevision != revision) return false
        val shapes = mark.drawing?.shapes ?: return false
        // Compared by value at the held index, so a stroke shifted to another index is not
        // removed.
        if (shapes.getOrNull(held.index) != held.shape) return false
        // Drops only that index; an equal stroke elsewhere in the drawing stays.
        val rest = shapes.filterIndexed { i, _ -> i != held.index }
        val result = when {
            // With no strokes left, a quiet carrier has no reason to exist; one with a note keeps
            // it.
            rest.isEmpty() -> if (isQuiet(mark)) guarded { d.removeIf(mark, revision) }
                              else guarded { d.editDrawing(mark, null, revision) }
            isV1(rest) -> guarded { d.editDrawing(mark, MarkDrawing(rest), revision) }
            else -> DrawEdit.FAILED
        }
        return result.ok
    }

    /**
     * Clear removes the overlay; a carrier that keeps a note keeps it, a quiet one is
     * removed whole. The edit is made at the revision [mark] was read at.
     *
     * @return whether the edit succeeded.
     */
    suspend fun clearMoment(d: MomentDeps, mark: RunMark): Boolean {
        // With no drawing there is nothing to clear, which counts as no edit.
        if (mark.deleted || mark.pending || mark.failed || mark.drawing == null) return false
        val revision = mark.textRevision
        val result = if (isQuiet(mark)) guarded { d.removeIf(mark, revision) }
                     else guarded { d.editDrawing(mark, null, revision) }
        return result.ok
    }

    /** Runs [block]; any failure other than cancellation becomes [DrawEdit.FAILED]. */
    private suspend fun guarded(block: suspend () -> DrawEdit): DrawEdit = try {
        block()
    } catch (e: CancellationException) {
        // Cancellation must propagate, otherwise a cancelled coroutine would carry on and report
        // its cancelled edit as an ordinary failure.
        throw e
    } catch (e: Exception) {
        DrawEdit.FAILED
    }

    /**
     * A stroke added to a carrier: the carrier's id, the stored shape, its index in the
     * drawing, and the carrier's revision after the add (null when not known).
     */
    data class Held(
        val id: String,
        val shape: Shape, val index: Int, val revision: Long?,
    ) {
        /** Whether a revision is known, which undo requires. */
        val confirmed get() = revision != null
    }

    /** The live, quiet carrier of the same camera and stream within [SAME_FRAME_US] of [at]. */
    fun markAt(marks: List<RunMark>, at: MomentAt): RunMark? = marks.firstOrNull {
        // Only quiet carriers match, so a stroke never joins a mark holding a note. The bound is
        // inclusive: 2,000 µs apart matches, 2,001 µs does not.
        !it.deleted && !it.pending && !it.failed && isQuiet(it)
            && it.cameraId == at.cameraId && it.streamId == at.streamId
            && abs(it.sourcePtsUs - at.sourcePtsUs) <= SAME_FRAME_US
    }

    /** A shape a v1 build can write: arrow, line, circle or pen, colour 0, valid as a drawing. */
    fun isV1(shape: Shape): Boolean =
        (shape is Shape.Arrow || shape is Shape.Line || shape is Shape.Circle || shape is Shape.Pen)
        && shape.colour == 0
        && MarkDrawing.valid(MarkDrawing(listOf(shape)))

    /**
     * An empty list is never v1, and shapes valid one by one can still fail as a combined drawing.
     */
    fun isV1(shapes: List<Shape>): Boolean =
        shapes.isNotEmpty() && shapes.all { isV1(it) } && MarkDrawing.valid(MarkDrawing(shapes))
}
