/*
 * Builds one owner's backup metadata snapshot from the Room database. captureMetadata checks the
 * owner and the transcript identity, runs captureLocked inside a single transaction, and then
 * confirms the identity did not change before it returns. captureLocked reads each table through
 * its DAO and turns rows into domain values with the small mappers below. The larger tables are
 * read in keyset pages of 256 rows. Trim, rotation and demo-copy rows that fail to convert are
 * dropped instead of failing the capture. Demo copies are checked against their published metadata
 * and projection JSON, whose files resolve under the directory supplied by demoDirectory.
 */
package video.pose.app.backup

import androidx.room.withTransaction
import java.io.File
import video.pose.app.interval.PoseV2Database
import video.pose.app.ui.PhoneNames
import kotlinx.serialization.json.Json
import video.pose.app.album.CameraRotation
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipKey
import video.pose.app.album.RunTrim
import video.pose.app.album.demos.DemoCopyStatus
import video.pose.app.chat.ChatVoiceChunkRow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import video.pose.app.album.CueCard
import video.pose.app.album.CueCardRow
import video.pose.app.album.CuePosition
import video.pose.app.album.MarkDrawing
import video.pose.app.album.RunMark
import video.pose.app.album.RunMarkRow
import video.pose.app.album.RunVoiceover
import video.pose.app.album.RunVoiceoverRow
import video.pose.app.album.RunVoiceoverState
import video.pose.app.album.VoiceoverInterruption
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.demos.DemoCopyRow
import video.pose.app.album.demos.DemoJson
import video.pose.app.chat.ChatMessageRow

/**
 * Only deviceName and nowMs have defaults, so callers must always supply the transcript identity
 * and demo directory lookups. The clock is read once per capture to stamp the snapshot.
 */
internal class BackupRoomMetadata(
    private val db: PoseV2Database,
    private val owner: String,
    // The live transcript cache identity: its file name paired with a version.
    // Null when no transcript cache reader was built.
    private val transcriptIdentity: () -> Pair<String, Long>?,
    // The ready-demo slot directory for a clip and version.
    private val demoDirectory: (clipId: String, version: Long) -> File,
    // Display label for a device owner.
    private val deviceName: (owner: String) -> String = { PhoneNames.of(it) },
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : BackupMetadataPort {

    // The durable-clip reader over the same database and owner.
    private val clips = BackupDurableClips(db, owner, deviceName)

    // A blank owner or a blank transcript file name throws IllegalArgumentException. A changed
    // identity throws IllegalStateException after the transaction has finished. Pair equality
    // compares both the file name and the version, so a version bump alone is enough to reject the
    // capture.
    override suspend fun captureMetadata(): BackupMetadata {
        require(owner.isNotBlank()) { "a backup metadata capture names its owner" }
        val identity = transcriptIdentity()
        // A present identity must name a transcript file.
        require(identity == null || identity.first.isNotBlank()) {
            "a transcript cache reader"
        }
        // The metadata rows are read inside one Room transaction.
        val captured = db.withTransaction { captureLocked(identity) }
        // The captured data belongs to the reader seen at the start; reject it
        // if the reader changed meanwhile.
        check(transcriptIdentity() == identity) {
            "the transcript reader identity changed during the capture"
        }
        return captured
    }

    /**
     * Reads the owner's rows from the database and assembles one [BackupMetadata] snapshot.
     * [identity] is the speech reader id and epoch, or null when no reader is bound.
     */
    private suspend fun captureLocked(identity: Pair<String, Long>?): BackupMetadata {
        // Messages are read first because both the chunk map and the member contexts come from
        // them. Chunks are fetched one message at a time. The LinkedHashMap keeps message order,
        // and a message with no chunks gets no entry.
        val talk = db.chatDao().allMessages(owner)
        val chunks = LinkedHashMap<String, List<ChatVoiceChunkRow>>()
        for (message in talk) {
            val parts = db.chatDao().chunks(message.id)
            if (parts.isNotEmpty()) chunks[message.id] = parts
        }
        val voiceovers = db.runVoiceoverDao().all(owner)
        val marks = db.runMarkDao().all(owner)
        // The observation time is taken after voiceovers and marks are read but before clips,
        // trims and the rest.
        val observedAtMs = nowMs()
        val files = clips.clips()
        // A row whose RunTrim constructor throws is silently dropped by runCatching. If two rows
        // share a ClipKey, toMap keeps the later one.
        val trims = db.clipTrimDao().runTrims(owner)
            .mapNotNull { row ->
                runCatching { RunTrim(row.fromMs, row.toMs) }.getOrNull()?.let {
                    ClipKey(row.sessionId, row.runId) to it
                }
            }.toMap()
        // Frames are keyed by run and camera; blank trim rows are skipped.
        val frames = buildMap {
            // A row whose frameJson is null or fails to parse or decode still gets a key, with a
            // null value. A later row with the same run and camera overwrites an earlier one.
            for (row in db.clipTrimDao().trims(owner)) {
                if (row.isBlank()) continue
                put(ClipKey(row.sessionId, row.runId) to row.cameraId, row.frameJson
                    ?.let { encoded -> runCatching { ClipFrame.decode(Json.parseToJsonElement(encoded)) }.getOrNull() })
            }
        }
        // Rotations are keyed by camera id alone, so the last valid row for a camera wins. Rows
        // whose CameraRotation constructor throws are skipped.
        val rotations = db.clipTrimDao().cameraRotations(owner).mapNotNull { row ->
            runCatching { CameraRotation(row.rotation, row.setAtMs) }.getOrNull()
                ?.let { row.cameraId to it }
        }.toMap()
        // Every mark row is grouped here, including deleted ones, because mark() carries the
        // deleted flag. pending is true only for dirty rows that have not failed.
        val marksByRun = marks.groupBy { ClipKey(it.sessionId, it.runId) }
            .mapValues { (_, rows) -> rows.map { mark(it) } }
        // associateBy keeps the last review seen for each ClipKey.
        val reviews = db.clipReviewDao().reviews(owner).associateBy { ClipKey(it.sessionId, it.runId) }
        val cueCards = db.cueCardDao().cards(owner).map { cue(it) }
        val runVoiceovers = voiceovers.map { voiceover(it) }
        val chatBlobs = db.chatDao().blobs(owner).associateBy { it.blobId }
        val chatMembers = db.chatDao().members(owner)
        val memberContexts = memberContextsOf(talk)
        // Speech cache rows are queried only when an identity exists. The file name is used as the
        // reader id and the version as the epoch. With no identity the list is empty.
        val speechRows = identity?.let { (readerId, epoch) -> db.speechCacheDao().rows(readerId, epoch) }
            ?: emptyList()
        val pendingChatSends = db.chatDao().pendingSends(owner)
        val unfinishedImports = db.importDao().unfinished(owner)
        val importJobs = db.importDao().jobs(owner)
        val demos = db.demoUploadDao().owed(owner)
        // Only OFFLINE rows are requested. A row that demoCopy rejects with
        // IllegalArgumentException is skipped, which includes missing JSON, mismatched metadata
        // and a bad projection.
        val demoCopies = db.demoCopyDao().withStatus(owner, DemoCopyStatus.OFFLINE.key).mapNotNull { row ->
            try { demoCopy(row) } catch (_: IllegalArgumentException) { null }
        }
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
        // A null session and an empty run start the first page. Each later call passes the last
        // row's session and run. A page shorter than 256, including an empty one, ends the loop.
        // For example, 600 rows arrive as 256, 256 and 88. A final page of exactly 256 costs one
        // extra, empty query.
        var creationSession: String? = null
        var creationRun = ""
        while (true) {
            val page = db.reviewCreationDao().backupPage(owner, creationSession, creationRun, 256)
            page.mapTo(reviewCreations) {
                ReviewCreationContent(it.owner, it.sessionId, it.runId, it.kind, it.importId, it.creatorAccountId,
                    it.creatorBindingVersion, it.identityEpoch, it.channelId, it.generation, it.selectionEpoch,
                    it.receiptId, it.creationDigest, it.assertionJson, it.status, it.receiptJson, it.refusalCode)
            }
            if (page.size < 256) break
            creationSession = page.last().sessionId
            creationRun = page.last().runId
        }

        val markEdits = ArrayList<ReviewMarkEditContent>()
        // Edits page on the pair of local order and operation id. A null order starts from the
        // beginning.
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
        // Drafts page on draftId alone, starting from null.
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

        // With no bound reader the scope uses its defaults. Otherwise it is tagged reader-scoped
        // with the transcript file name.
        val scope = if (identity == null) {
            BackupSpeechRequestScope()
        } else {
            BackupSpeechRequestScope("reader-scoped", identity.first)
        }
        // Without an identity no speech request query runs at all, which matches the default scope
        // above.
        val speechRequests: List<SpeechRequestContent> = if (identity == null) {
            emptyList()
        } else {
            val readerId = identity.first
            val requests = ArrayList<SpeechRequestContent>()
            var sourceCursor: String? = null
            // Long.MIN_VALUE with a null source key starts the first page. Later pages continue
            // from the last row's source key and epoch, passed in that order.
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
        // Output jobs page on outputId alone, starting from null.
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

        // Arguments are positional, so their order must match the BackupMetadata constructor.
        // Voiceovers go in twice: once converted and once as raw rows.
        return BackupMetadata(observedAtMs, files, trims, frames, rotations, marksByRun, reviews, cueCards,
            runVoiceovers, voiceovers, talk, chunks, chatBlobs, chatMembers, memberContexts, speechRows,
            pendingChatSends, unfinishedImports, demos, demoCopies, markAnnotations, reviewCreations, markEdits,
            attachmentDrafts, speechRequests, outputJobs, scope, importJobs)
    }

    // ---- run asset rows ----

    private fun mark(row: RunMarkRow): RunMark = RunMark(
        id = row.id, riderId = row.riderId, cameraId = row.cameraId, streamId = row.streamId,
        sourcePtsUs = row.sourcePtsUs, text = row.text,
        drawing = MarkDrawing.decode(row.drawing), creator = row.creator,
        pending = row.dirty && !row.failed, failed = row.failed, createdAtMs = row.createdAtMs,
        deleted = row.deleted,
    )

    // pending requires a dirty, non-failed row that is not a DRAFT. local is false only for a
    // FETCHED row with an empty audio stem. For example, a FETCHED row with stem "a1" is local,
    // while one with no stem is not.
    private fun voiceover(row: RunVoiceoverRow): RunVoiceover = RunVoiceover(
        key = VoiceoverKey(row.riderId, row.sessionId, row.runId, row.id),
        creator = row.creator, cameraId = row.cameraId,
        state = RunVoiceoverState.valueOf(row.state), durationMs = row.durationMs,
        interrupted = VoiceoverInterruption.of(row.interrupted), failed = row.failed,
        pending = row.dirty && !row.failed && row.state != RunVoiceoverState.DRAFT.name,
        local = row.state != RunVoiceoverState.FETCHED.name || row.audioStem.isNotEmpty(),
        createdAtMs = row.createdAtMs, sentAtMs = row.sentAtMs,
    )

    // A clip is set only when both sessionId and runId are present. A position needs camera,
    // stream and source timestamp together. A pinnedAtMs of zero or below becomes null.
    private fun cue(row: CueCardRow): CueCard = CueCard(
        id = row.id, text = row.text,
        clip = if (row.sessionId != null && row.runId != null) {
            ClipKey(row.sessionId, row.runId)
        } else {
            null
        },
        pinned = row.pinned,
        pinnedAtMs = row.pinnedAtMs.takeIf { it > 0L },
        createdAtMs = row.createdAtMs,
        position = if (row.cameraId != null && row.streamId != null && row.sourcePtsUs != null) {
            CuePosition(row.cameraId, row.streamId, row.sourcePtsUs)
        } else {
            null
        },
        doneAtMs = row.doneAtMs,
    )

    // ---- chat member contexts ----

    /**
     * Each sender's distinct `(groupId, generation)` pairs, taken from the rows that carry a
     * group id and sorted by group id, then generation.
     */
    private fun memberContextsOf(talk: List<ChatMessageRow>): Map<String, List<Pair<String, Long>>> =
        buildMap<String, MutableList<Pair<String, Long>>> {
            // Rows with a blank group id contribute nothing. Duplicates are removed with a linear
            // membership check on each sender's list. For example, sender A with (g2,1), (g1,3),
            // (g1,3) ends up with [(g1,3), (g2,1)] after sorting.
            talk.forEach { row ->
                if (row.groupId.isNotBlank()) {
                    val member = row.sender
                    val gens = getOrPut(member) { mutableListOf() }
                    val generation = row.groupId to row.generation
                    if (generation !in gens) {
                        gens += generation
                    }
                }
            }
        }.mapValues { (_, boundaries) -> boundaries.sortedWith(compareBy({ it.first }, { it.second })) }

    // Every failed check throws IllegalArgumentException, which captureLocked treats as "skip this
    // row". The row must be OFFLINE and its decoded metadata must agree on id, camera, stream and
    // version.
    private fun demoCopy(row: DemoCopyRow): BackupDemoCopyRow {
        require(row.copyStatus == DemoCopyStatus.OFFLINE) {
            "an offline copy"
        }
        // A null metadataJson is rejected with the same exception type as a failed check, so the
        // row is skipped rather than aborting the capture.
        val metadata = DemoJson.decodePublished(row.metadataJson ?: throw IllegalArgumentException("metadataJson"))
        require(metadata.id == row.demoId) {
            "demoId"
        }
        require(
            metadata.cameraId == row.cameraId &&
                metadata.streamId == row.streamId,
        ) {
            "identity"
        }
        require(metadata.version == row.demoVersion) {
            "version"
        }
        // changedAtMs is passed to demoDirectory as its version, so the files resolve inside that
        // attempt's slot directory.
        val files = projectionFiles(
            projectionText = row.projectionJson ?: throw IllegalArgumentException("projectionJson"),
            demoId = row.demoId,
            attemptStamp = row.changedAtMs,
        )
        // An empty projection array is rejected, so every accepted copy lists at least one file.
        require(files.isNotEmpty()) {
            "files"
        }
        return BackupDemoCopyRow(
            demoId = metadata.id,
            title = metadata.title,
            categoryId = "",
            uploaderId = metadata.uploader.id,
            uploaderName = metadata.uploader.name,
            sourceUrl = metadata.sourceUrl,
            version = metadata.version,
            createdAtMs = metadata.createdAtMs,
            durationUs = metadata.durationUs,
            cameraId = metadata.cameraId,
            streamId = metadata.streamId,
            files = files,
        )
    }

    private fun projectionFiles(
        projectionText: String,
        demoId: String,
        attemptStamp: Long,
    ): List<BackupDemoCopyFile> {
        // The projection must be a JSON array whose items are objects with exactly the six
        // expected keys. Any extra or missing key throws.
        val array = Json.parseToJsonElement(projectionText) as? JsonArray
            ?: throw IllegalArgumentException("projection")
        return array.mapIndexed { index, element ->
            val item = element as? JsonObject ?: throw IllegalArgumentException("projection")
            require(item.keys == PROJECTION_FIELDS) {
                "projection fields"
            }
            // Only a plain file name inside the demo directory is accepted.
            val fileName = item.text("file")
            // Rejecting slashes, backslashes and ".." keeps the resolved File directly inside the
            // demo directory. A name like "../x" fails here.
            require(
                fileName.isNotBlank() &&
                    '/' !in fileName &&
                    '\\' !in fileName &&
                    ".." !in fileName,
            ) {
                "file"
            }
            val streamId = item.text("streamId")
            require(streamId.isNotBlank()) {
                "streamId"
            }
            // Every timing value must be a JSON number that fits a Long. Fractional or quoted
            // values throw.
            val timescale = item.number("timescale")
            val startTicks = item.number("startTicks")
            val startUs = item.number("startUs")
            val durationUs = item.number("durationUs")
            // timescale and durationUs must be positive, while startTicks and startUs may be zero.
            require(
                timescale > 0L &&
                    startTicks >= 0L &&
                    startUs >= 0L &&
                    durationUs > 0L,
            ) {
                "projection timing"
            }
            // ordinal is the item's position in the array. durationMs uses integer division, so
            // 1_500_999 µs becomes 1500 ms.
            BackupDemoCopyFile(
                ordinal = index,
                durationMs = durationUs / PROJECTION_US_TO_MS,
                file = File(demoDirectory(demoId, attemptStamp), fileName),
                startTicks = startTicks,
                timescale = timescale,
                durationUs = durationUs,
            )
        }
    }

    // getValue cannot miss here because the key set was already checked. Only a JSON string is
    // accepted, and its unquoted content is returned.
    private fun JsonObject.text(name: String): String {
        val value = getValue(name) as? JsonPrimitive
        require(value != null && value.isString) {
            name
        }
        return value.content
    }

    // A string primitive is refused. JsonNull is not a string, but its longOrNull is null, so it
    // also throws. So do 1.5 and values beyond the Long range.
    private fun JsonObject.number(name: String): Long {
        val value = getValue(name) as? JsonPrimitive
        require(value != null && !value.isString) {
            name
        }
        return value.longOrNull ?: throw IllegalArgumentException(name)
    }

    private companion object {
        /**
         * Divisor for turning microsecond durations into milliseconds.
         */
        private const val PROJECTION_US_TO_MS = 1_000L
        val PROJECTION_FIELDS = setOf(
            "file",
            "timescale",
            "startTicks",
            "startUs",
            "streamId",
            "durationUs",
        )
    }
}
