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
        // The row is keyed by the sidecar directory's media id; sessionId is a fresh UUID on every
        // insert.
        domain.dao.put(
            AnnotationAttachmentDraftRow(
                ownerDeviceId = domain.owner,
                mediaId = id,
                accountId = principal.accountId,
                bindingVersion = principal.bindingVersion,
                riderId = seed.key.riderId,
                clipSessionId = seed.key.clip.sessionId,
                clipRunId = seed.key.clip.runId,
                clipCameraId = seed.cameraId,
                clipStreamId = seed.streamId,
                sourcePtsUs = seed.sourcePtsUs,
                text = seed.text,
                drawingJson = seed.drawing?.encode(),
                cueTitle = seed.cueText,
                sessionId = UUID.randomUUID().toString(),
                createdWallMs = domain.wallMs(),
            ),
        )
    }
}
