/*
 * Admits one note into the attachment store: it checks that the principal owns and currently
 * controls the domain, validates the seed, enforces a byte budget and a row cap, then creates a
 * sidecar directory named by a fresh UUID and runs the row insert inside a Room transaction. It
 * returns a handle carrying the owner, that id and the directory.
 */
package video.pose.app.album.annotation

import androidx.room.withTransaction

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

import video.pose.app.album.MarkDrawing
import video.pose.app.album.RoomRunMarks
import video.pose.app.album.RunMarkStorageFull
import video.pose.app.speech.SpeechPrincipal

/** Validates a seed and creates its attachment row and owned sidecar directory. */
internal class AnnotationDraftPrepare(
    private val principal: SpeechPrincipal,
    private val domain: AnnotationAttachmentDomain,
    private val seed: AnnotationSeed,
) : suspend (CoroutineScope) -> AnnotationDraftHandle {
    override suspend operator fun invoke(scope: CoroutineScope): AnnotationDraftHandle {
        require(principal.deviceId == domain.owner && domain.current() == principal)
        require(seed.sourcePtsUs >= 0L && seed.cameraId.isNotBlank() && seed.streamId.isNotBlank())
        RoomRunMarks.requireText(seed.text)
        seed.drawing?.let { require(MarkDrawing.valid(it)) }
        seed.cueText?.let {
            // Cue text is capped at 80 characters and may not carry leading or trailing
            // whitespace.
            require(it.length <= 80 && it == it.trim())
        }
        // Fixed sidecar allowance plus the note text.
        val budget = 229395L +
            seed.text.toByteArray(Charsets.UTF_8).size.toLong()
        if (!domain.capacity(budget)) throw RunMarkStorageFull()
        // The cap counts the owner's existing rows, so an owner with 19999 rows may add one more,
        // and one with 20000 rows is rejected.
        if (domain.dao.rows(domain.owner).size >= 20000) {
            throw RunMarkStorageFull()
        }
        val id = UUID.randomUUID().toString()
        val directory = domain.owned(id)
        // mkdirs returns false when the directory already exists, so isDirectory lets an existing
        // directory pass.
        check(directory.mkdirs() || directory.isDirectory)
        domain.db.withTransaction(AnnotationDraftInsert(domain, principal, id, seed))
        return AnnotationDraftHandle(domain.owner, id, directory)
    }
}
