package video.pose.app.album.annotation

import java.util.UUID

import video.pose.app.speech.SpeechPrincipal

/** Inserts the attachment row after its owned sidecar directory exists. */
internal class AnnotationDraftInsert(
    private val domain: AnnotationAttachmentDomain,
    private val principal: SpeechPrincipal,
    private val id: String,
    private val seed: AnnotationSeed,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Re-checks the principal inside the transaction; a mismatch throws before the row is
        // written.
        check(domain.current() == principal)
        // The row is keyed by the sidecar directory's id; cueId is a fresh UUID on every
        // insert.
        domain.dao.put(
            AnnotationAttachmentDraftRow(
                owner = domain.owner,
                draftId = id,
                accountId = principal.accountId,
                bindingVersion = principal.bindingVersion,
                riderId = seed.key.riderId,
                sessionId = seed.key.clip.sessionId,
                runId = seed.key.clip.runId,
                cameraId = seed.cameraId,
                streamId = seed.streamId,
                sourcePtsUs = seed.sourcePtsUs,
                text = seed.text,
                drawing = seed.drawing?.encode(),
                cueText = seed.cueText,
                cueId = UUID.randomUUID().toString(),
                createdAtMs = domain.wallMs(),
            ),
        )
    }
}
