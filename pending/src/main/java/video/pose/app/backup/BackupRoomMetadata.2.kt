package video.pose.app.backup

import kotlinx.serialization.json.Json
import video.pose.app.album.CameraRotation
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipKey
import video.pose.app.album.RunTrim
import video.pose.app.album.demos.DemoCopyStatus
import video.pose.app.chat.ChatBlobRow
import video.pose.app.interval.PoseV2Database

/**
 * Room-backed [BackupMetadataPort].
 */
class BackupRoomMetadata(
    private val db: PoseV2Database,
    private val owner: String,
    private val nowMs: () -> Long,
    private val clips: BackupDurableClips,
) : BackupMetadataPort {

    /**
     * Reads the owner's rows from the database and assembles one [BackupMetadata] snapshot.
     * [identity] is the speech reader id and epoch, or null when no reader is bound.
     */
    private suspend fun captureLocked(identity: Pair<String, Long>?): BackupMetadata {
        val talk = db.chatDao().allMessages(owner)
        // Insertion order follows the message list. Messages with no chunks get no key at all, so
        // a missing key means no chunks, not an empty list.
        val chunks = LinkedHashMap<String, List<ChatBlobRow>>()
        for (message in talk) {
            val parts = db.chatDao().chunks(message.id)
            if (parts.isNotEmpty()) chunks[message.id] = parts
        }
        val voiceovers = db.runVoiceoverDao().all(owner)
        val marks = db.runMarkDao().all(owner)
        // The timestamp is taken after the chat and mark reads but before the clip listing and the
        // remaining tables. It does not bound rows read after it.
        val observedAtMs = nowMs()
        val files = clips.clips()
        // Rows whose RunTrim construction throws are dropped silently. If two rows share a
        // ClipKey, toMap keeps the later one.
        val trims = db.clipTrimDao().runTrims(owner)
            .mapNotNull { row ->
                runCatching { RunTrim(row.fromMs, row.toMs) }.getOrNull()?.let {
                    ClipKey(row.sessionId, row.runId) to it
                }
            }.toMap()
        // Frames are keyed by run and camera; blank trim rows are skipped.
        val frames = buildMap {
            for (row in db.clipTrimDao().trims(owner)) {
                if (row.isBlank()) continue
                // A frame that fails to parse is kept as a null value rather than dropped, so the
                // key still records that a non-blank trim row exists. A later row with the same
                // run and camera replaces an earlier one.
                put(ClipKey(row.sessionId, row.runId) to row.cameraId, row.frameJson
                    ?.let { encoded -> runCatching { ClipFrame.decode(Json.parseToJsonElement(encoded)) }.getOrNull() })
            }
        }
        // Rotations that fail validation are skipped. Only the last row per cameraId survives.
        val rotations = db.clipTrimDao().cameraRotations(owner).mapNotNull { row ->
            runCatching { CameraRotation(row.rotation, row.setAtMs) }.getOrNull()
                ?.let { row.cameraId to it }
        }.toMap()
        val marksByRun = marks.groupBy { ClipKey(it.sessionId, it.runId) }
            .mapValues { (_, rows) -> rows.map { mark(it) } }
        // associateBy keeps the last review per ClipKey when rows collide.
        val reviews = db.clipReviewDao().reviews(owner).associateBy { ClipKey(it.sessionId, it.runId) }
        val cueCards = db.cueCardDao().cards(owner).map { cue(it) }
        val runVoiceovers = voiceovers.map { voiceover(it) }
        val chatBlobs = db.chatDao().blobs(owner).associateBy { it.blobId }
        val chatMembers = db.chatDao().members(owner)
        val memberContexts = memberContextsOf(talk)
        // With no reader bound, no speech cache is read and the list is empty rather than null.
        val speechRows = identity?.let { (readerId, epoch) -> db.speechCacheDao().rows(readerId, epoch) }
            ?: emptyList()
        val pendingChatSends = db.chatDao().pendingSends(owner)
        val unfinishedImports = db.importDao().unfinished(owner)
        val importJobs = db.importDao().jobs(owner)
        val demos = db.demoUploadDao().owed(owner)
        val demoCopies = db.demoCopyDao().withStatus(owner, DemoCopyStatus.OFFLINE.key).map(::demoCopy)
        // Only marks that carry text, edit or audio state beyond a bare mark get an annotation.
        val markAnnotations = marks.filter { row ->
            row.textRevision != 0L || row.editText != null || row.editBaseRevision != 0L || row.editId != null ||
                row.editError != null || row.audioBytes != 0L || row.audioSha256.isNotEmpty() ||
                row.audioParts != 0 || row.audioDurationMs != 0L || row.audioPreSkipSamples != 0 ||
                row.audioStem.isNotEmpty() || row.audioState != "NONE" || row.autoAppended
        }.associate { row ->
            BackupMarkKey(row.riderId, row.sessionId, row.runId, row.id) to ReviewMarkAnnotation(
                row.textRevision, row.audioBytes, row.audioSha256, row.audioParts, row.audioDurationMs,
                row.audioPreSkipSamples, row.audioStem, row.audioState, row.autoAppended, row.editText,
                row.editBaseRevision, row.editId, row.editError
            )
        }

        // The paged tables below are read 256 rows at a time, continuing after the last row of a full page.
        val reviewCreations = ArrayList<ReviewCreationContent>()
        // A null session starts the creation scan from the beginning. The (session, run) pair from
        // the last row is the exclusive continuation key.
        var creationSession: String? = null
        var creationRun = ""
        while (true) {
            val page = db.reviewCreationDao().backupPage(owner, creationSession, creationRun, 256)
            page.mapTo(reviewCreations) {
                ReviewCreationContent(it.owner, it.sessionId, it.runId, it.kind, it.importId, it.creatorAccountId,
                    it.creatorBindingVersion, it.identityEpoch, it.channelId, it.generation, it.selectionEpoch,
                    it.receiptId, it.creationDigest, it.assertionJson, it.status, it.receiptJson, it.refusalCode)
            }
            // A short page ends the scan. If the row count is an exact multiple of 256, one extra
            // query returns an empty page.
            if (page.size < 256) break
            creationSession = page.last().sessionId
            creationRun = page.last().runId
        }

        val markEdits = ArrayList<ReviewMarkEditContent>()
        // Edits continue after (localOrder, operationId). A null order means start from the first
        // edit.
        var editOrder: Long? = null
        var editOperation = ""
        while (true) {
            val page = db.runMarkDao().backupEdits(owner, editOrder, editOperation, 256)
            page.mapTo(markEdits) {
                ReviewMarkEditContent(it.owner, it.operationId, it.riderId, it.sessionId, it.runId, it.markId,
                    it.accountId, it.bindingVersion, it.expectedRevision, it.text, it.localOrder, it.status,
                    it.error, it.append)
            }
            if (page.size < 256) break
            editOrder = page.last().localOrder
            editOperation = page.last().operationId
        }

        val attachmentDrafts = ArrayList<AnnotationDraftContent>()
        var draftCursor: String? = null
        while (true) {
            val page = db.annotationAttachmentDao().backupPage(owner, draftCursor, 256)
            page.mapTo(attachmentDrafts) {
                AnnotationDraftContent(it.owner, it.draftId, it.accountId, it.bindingVersion, it.riderId,
                    it.sessionId, it.runId, it.cameraId, it.streamId, it.sourcePtsUs, it.text, it.drawing,
                    it.cueText, it.cueId, it.createdAtMs, it.state, it.takeId, it.stem, it.bytes, it.sha256,
                    it.durationMs, it.preSkipSamples, it.interrupted, it.failure)
            }
            if (page.size < 256) break
            draftCursor = page.last().draftId
        }

        // The scope records whether speech requests were captured for a reader. It must agree with
        // speechRequests below, which is empty exactly when identity is null.
        val scope = if (identity == null) {
            BackupSpeechRequestScope()
        } else {
            BackupSpeechRequestScope("reader-scoped", identity.first)
        }
        val speechRequests: List<SpeechRequestContent> = if (identity == null) {
            emptyList()
        } else {
            val readerId = identity.first
            val requests = ArrayList<SpeechRequestContent>()
            var sourceCursor: String? = null
            // Long.MIN_VALUE with a null source key starts before every (sourceKey, epoch) pair
            // for this reader.
            var epochCursor = Long.MIN_VALUE
            while (true) {
                val page = db.speechRecognitionRequestDao().backupPage(readerId, sourceCursor, epochCursor, 256)
                page.mapTo(requests) {
                    SpeechRequestContent(it.readerId, it.epoch, it.sourceKey, it.sourceJson, it.requestId,
                        it.pending, it.createdAtMs, it.principalDeviceId, it.principalAccountId,
                        it.principalBindingVersion)
                }
                if (page.size < 256) break
                sourceCursor = page.last().sourceKey
                epochCursor = page.last().epoch
            }
            requests
        }

        val outputJobs = ArrayList<RecordingJobContent>()
        var outputCursor: String? = null
        while (true) {
            val page = db.recordingSafeOutputDao().backupPage(owner, outputCursor, 256)
            page.mapTo(outputJobs) {
                RecordingJobContent(it.owner, it.outputId, it.streamId, it.riderId, it.sessionId, it.runId,
                    it.cameraId, it.sourceDigest, it.sourceJson, it.attempt, it.stage, it.status, it.permitJson,
                    it.inventoryJson, it.proofJson, it.publicationJson, it.failure, it.createdAtMs, it.changedAtMs)
            }
            if (page.size < 256) break
            outputCursor = page.last().outputId
        }

        // The arguments are positional, so this order must match the BackupMetadata constructor.
        // importJobs comes last, after scope.
        return BackupMetadata(observedAtMs, files, trims, frames, rotations, marksByRun, reviews, cueCards,
            runVoiceovers, voiceovers, talk, chunks, chatBlobs, chatMembers, memberContexts, speechRows,
            pendingChatSends, unfinishedImports, demos, demoCopies, markAnnotations, reviewCreations, markEdits,
            attachmentDrafts, speechRequests, outputJobs, scope, importJobs)
    }
}
