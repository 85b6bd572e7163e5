package video.pose.app.album.imports

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.flowOf
import video.pose.app.album.review.ReviewCreationPort
import video.pose.app.album.review.ReviewImportRegistration
import video.pose.app.service.ImportServiceHost

/**
 * The decisions behind importing one piece of media, with the platform work behind
 * `ImportDevice`.
 */
class ImportEngine(
    private val db: ImportsDb,
    private val settings: ImportSettingsSource,
    private val creators: Map<ImportSource, PickImporter>,
    private val device: ImportDevice,
    private val remote: ImportsRemote,
    private val analysis: ImportAnalysis,
    private val cloud: ImportMediaCloud? = null,
    private val derivatives: ImportDerivativesPort = ImportDerivativesPort { job -> flowOf(job) },
    private val reviewCreation: ReviewCreationPort? = null,
    private val creationStatus: ReviewCreationStatus? = null,
) : ImportPipeline, ImportServiceHost {

    private suspend fun copying(job: ImportJobRow, attempt: Int, stop: () -> Boolean): StepResult {
        val packed = packedOf(job) ?: return fail(job, "output_invalid")
        device.copy(job, packed, stop)
        log("${job.id} copied")
        return advance(job, attempt, ImportStage.REGISTERING)
    }

    private suspend fun registering(job: ImportJobRow, attempt: Int): StepResult {
        val inventory = inventoryOf(job) ?: return fail(job, "output_invalid")
        val registration =
            try {
                // With no creation port, Private is the only outcome, so the job goes to the plain
                // put below.
                reviewCreation?.importRegistration(job) ?: ReviewImportRegistration.Private
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                // Any other failure from the creation port is retried later rather than failing
                // the job.
                throw ImportStageLater("creation_unavailable")
            }
        // Creation is not ready for this job yet: schedule it and retry the stage later.
        if (
            registration == ReviewImportRegistration.Pending ||
            (reviewCreation != null && registration == ReviewImportRegistration.Private)
        ) {
            scheduleCreation(job)
            throw ImportStageLater("creation_pending")
        }

        val content = ImportContent.of(job, inventory)
        // Shared sends its header; PrivateBound sends the same call with a null header.
        val answer = when (registration) {
            is ReviewImportRegistration.Shared -> remote.putBound(
                job.id,
                content,
                registration.header,
                registration.attempt,
                job.channelId,
                job.folderId,
            )

            is ReviewImportRegistration.PrivateBound -> remote.putBound(
                job.id,
                content,
                null,
                registration.attempt,
                job.channelId,
                job.folderId,
            )

            else ->
                remote.put(
                    job.id,
                    content,
                    job.channelId,
                    job.folderId,
                )
        }

        when (answer) {
            is ImportAnswer.Ok -> Unit
            is ImportAnswer.Refused -> when (answer.status) {
                // A 404 is retried later as "old_server", while 413 and other refusals fail the
                // job for good.
                404 -> throw ImportStageLater("old_server")
                413 -> return fail(job, "upload_full")
                else -> return fail(job, answer.code ?: "refused")
            }
            // Network unavailability never fails the job; the stage is retried.
            ImportAnswer.Unavailable -> throw ImportStageLater("network")
        }
        log("${job.id} registered")
        return advance(job, attempt, ImportStage.ENROLLING)
    }

}
