/*
 * Reads a backup archive's dataset files, each holding one JSON record per line, and decodes them
 * into content objects on the injected dispatcher. Every reader starts from `lines`, which yields
 * an empty list when the dataset file is absent or is not a regular file. `clips` and `pending`
 * also fetch the archive's manifest rows from the store and find each record's row by its entry
 * id. `clips` verifies namespace, uniqueness, byte size, SHA-256 and identity before decoding,
 * while `pending` uses only the row's type to route the record. Any failed check throws
 * IllegalStateException and aborts the whole read.
 */
package video.pose.app.backup

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackupArchiveReader(
    private val files: BackupFiles,
    private val store: BackupArchiveStore,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /** Checks every stored review record against its manifest entry; only clip records are returned. */
    suspend fun clips(namespace: String): List<ReviewClipContent> =
        withContext(io) {
            val entries = store.entries(namespace)
            // If the manifest repeats an entry id, associateBy keeps the last row for it.
            val byId = entries.associateBy { it.entryId }
            // Holds entry ids already matched, so a second line with the same id fails the check
            // below.
            val seen = HashSet<String>()
            lines(namespace, "data/review.jsonl").mapNotNull { line ->
                val id = BackupContentJson.entryIdOfRecord(line)
                val entry = byId[id] ?: error("stored review row has no manifest entry")
                // Size is measured on the UTF-8 bytes of the line without its newline, so a line
                // "é" must have a manifest size of 2.
                check(
                    entry.archiveId == namespace &&
                        seen.add(id) &&
                        line.toByteArray(Charsets.UTF_8).size.toLong() == entry.bytes &&
                        BackupContentJson.recordSha256(line) == entry.sha256,
                ) { "stored review identity/hash" }
                // Passing this only rules out foreign types; a type in that set with no branch
                // below still reaches the else error.
                check(entry.type in BackupFormat.REVIEW_DATASET_TYPES) { "stored review entry type" }
                when (entry.type) {
                    "review.creation" -> BackupContentJson.decodeCreation(line).let {
                        // Non-clip records are decoded only to verify their identity, then yield
                        // null so mapNotNull drops them.
                        identity(
                            namespace,
                            id,
                            entry,
                            it.namespace,
                            it.entryId,
                            it.logicalId,
                            backupJournalLogicalId(it.owner, it.sessionId, it.runId),
                        )
                        null
                    }
                    "recording.job" -> BackupContentJson.decodeRecordingJob(line).let {
                        identity(
                            namespace,
                            id,
                            entry,
                            it.namespace,
                            it.entryId,
                            it.logicalId,
                            backupJournalLogicalId(it.owner, it.outputId),
                        )
                        null
                    }
                    "annotation.draft" -> BackupContentJson.decodeDraft(line).let {
                        identity(
                            namespace,
                            id,
                            entry,
                            it.namespace,
                            it.entryId,
                            it.logicalId,
                            backupJournalLogicalId(it.owner, it.draftId),
                        )
                        null
                    }
                    "speech.request" -> BackupContentJson.decodeSpeechRequest(line).let {
                        identity(
                            namespace,
                            id,
                            entry,
                            it.namespace,
                            it.entryId,
                            it.logicalId,
                            backupJournalLogicalId(it.readerId, it.epoch.toString(), it.sourceKey),
                        )
                        null
                    }
                    "review.markEdit" -> BackupContentJson.decodeMarkEdit(line).let {
                        identity(
                            namespace,
                            id,
                            entry,
                            it.namespace,
                            it.entryId,
                            it.logicalId,
                            backupJournalLogicalId(it.owner, it.operationId),
                        )
                        null
                    }
                    "review.clip" -> BackupContentJson.decodeClip(line).also {
                        // Clips pass no domain key, so only namespace, entry id and the manifest
                        // logical id are compared.
                        identity(namespace, id, entry, it.namespace, it.entryId, it.logicalId, null)
                    }
                    else -> error("stored review record $id has no known review type")
                }
            }
        }

    /**
     * Cues and the datasets below are decoded as stored, in file order, without any manifest
     * check.
     */
    suspend fun cues(namespace: String): List<CueContent> =
        withContext(io) { lines(namespace, "data/cues.jsonl").map(BackupContentJson::decodeCue) }

    suspend fun voiceovers(namespace: String): List<VoiceoverContent> =
        withContext(io) { lines(namespace, "data/voiceovers.jsonl").map(BackupContentJson::decodeVoiceover) }

    suspend fun talk(namespace: String): List<TalkMessageContent> =
        withContext(io) { lines(namespace, "data/talk.jsonl").map(BackupContentJson::decodeTalk) }

    suspend fun keys(namespace: String): List<TalkKeyContent> =
        withContext(io) { lines(namespace, "data/talk-keys.jsonl").map(BackupContentJson::decodeKey) }

    suspend fun demos(namespace: String): List<DemoOfflineContent> =
        withContext(io) { lines(namespace, "data/demos.jsonl").map(BackupContentJson::decodeDemo) }

    suspend fun transcripts(namespace: String): List<TranscriptContent> =
        withContext(io) { lines(namespace, "data/transcripts.jsonl").map(BackupContentJson::decodeTranscript) }

    suspend fun pending(namespace: String): PendingArchive =
        withContext(io) {
            val entries = store.entries(namespace)
            // An entry id missing from the manifest maps to null and so falls to the else error
            // below.
            val typeByEntryId = entries.associate { it.entryId to it.type }
            val texts = ArrayList<PendingTextContent>()
            val voices = ArrayList<PendingVoiceContent>()
            val voiceovers = ArrayList<PendingReviewVoiceoverContent>()
            val imports = ArrayList<PendingImportContent>()
            val demos = ArrayList<PendingDemoContent>()
            // Records go into five lists by manifest type, each list keeping file order.
            lines(namespace, "data/pending.jsonl").forEach { line ->
                when (typeByEntryId[BackupContentJson.entryIdOfRecord(line)]) {
                    "pending.text" -> texts += BackupContentJson.decodePendingText(line)
                    "pending.voice" -> voices += BackupContentJson.decodePendingVoice(line)
                    "pending.reviewVoiceover" -> voiceovers += BackupContentJson.decodePendingReviewVoiceover(line)
                    "pending.import" -> imports += BackupContentJson.decodePendingImport(line)
                    "pending.demo" -> demos += BackupContentJson.decodePendingDemo(line)
                    else -> error("stored pending record ${BackupContentJson.entryIdOfRecord(line)} has no known type")
                }
            }
            PendingArchive(texts, voices, voiceovers, imports, demos)
        }

    /**
     * Delegates to the file resolver directly; no manifest lookup is done here.
     */
    fun mediaFile(namespace: String, path: String): File? = files.mediaFile(namespace, path)

    /**
     * Splitting on '\n' and dropping empty strings removes blank lines and the trailing newline; a
     * '\r' before a newline stays in the line and counts toward its byte size.
     */
    private fun lines(namespace: String, path: String): List<String> =
        files.datasetFile(namespace, path)
            ?.takeIf(File::isFile)
            ?.readText(Charsets.UTF_8)
            ?.split('\n')
            ?.filter(String::isNotEmpty)
            ?: emptyList()

    /**
     * The caller's entry id and namespace must match the decoded record, and the record's logical
     * id must match the manifest row.
     */
    private fun identity(
        namespace: String,
        requestedEntryId: String,
        manifestEntry: BackupEntryRow,
        ns: String,
        entryId: String,
        logicalId: String,
        domainKey: String? = null,
    ) = check(
        ns == namespace &&
            entryId == requestedEntryId &&
            logicalId == manifestEntry.logicalId &&
            (domainKey == null || logicalId == domainKey),
    ) { "stored review row identity" }
}
