package video.pose.app.backup

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Backup engine. Export jobs are serialized by a single [Mutex] and run on the [io] dispatcher.
 */
class BackupEngine(
    private val files: BackupFiles,
    private val store: BackupArchiveStore,
    private val snapshot: BackupSnapshotPort,
    private val admission: BackupAdmission = BackupAdmission { true },
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val spaceAvailable: () -> Long = { files.root.usableSpace },
    private val limits: BackupLimits = BackupLimits(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val report: (String) -> Unit = {},
) {
    private val _state = MutableStateFlow<BackupJobState>(BackupJobState.Idle)
    val state: StateFlow<BackupJobState> = _state.asStateFlow()
    // The lock is taken before switching to io, so a second export waits by suspending instead of
    // holding an io thread.
    private val job = Mutex()
    // Volatile so a cancel() call from any thread is seen by the export running on io.
    @Volatile private var cancelled = false

    /** Requests cancellation of the running job. */
    fun cancel() {
        // This only sets the flag and does not interrupt anything.
        cancelled = true
    }

    suspend fun export(request: BackupExportRequest = BackupExportRequest()): BackupExportResult =
        job.withLock { withContext(io) { exportLocked(request, null) } }

    /** Exports with [namespace] as the seed namespace. */
    suspend fun exportImported(namespace: String): BackupExportResult =
        job.withLock {
            // Imported exports never include media, whatever the default request says.
            withContext(io) { exportLocked(BackupExportRequest(includeMedia = false), namespace) }
        }

    private companion object {
        /**
         * 4 * 1024 * 1024 = 4,194,304 bytes.
         */
        const val HEADROOM_STEP_BYTES = 4L * 1024 * 1024
        const val MAX_AU_PARSE_BYTES = 1024L * 1024
        const val MEDIA_REF = "media-ref"

        /**
         * Anchored, so the whole id must be 1 to 96 letters, digits, dots, underscores or hyphens.
         */
        private val ENTRY_ID = Regex("^[A-Za-z0-9._-]{1,96}$")
        /**
         * The file name must be a lowercase version-4 UUID followed by .bin. Uppercase hex does
         * not match.
         */
        private val MEDIA_RELATIVE =
            Regex("^media/[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}\\.bin$")
        private val MEDIA_TYPES = setOf(
            "review.clip.file", "voiceover.audio", "talk.chunk", "talk.asset",
            "pending.voice.audio", "pending.reviewVoiceover.audio", "pending.import.source",
            "pending.import.rendition", "pending.demo.source", "pending.demo.rendition", "demo.file",
            "review.mark.audio",
        )
        private val NESTED_RECORD_TYPES = setOf(
            "review.angle", "review.mark", "talk.chunk.record", "talk.asset.record",
        )
        private val TOP_TYPES = setOf(
            "review.clip", "cue", "voiceover", "talk.message", "talk.key",
            "pending.text", "pending.voice", "pending.reviewVoiceover", "pending.import", "pending.demo", "demo",
            "transcript", "review.creation", "review.markEdit", "annotation.draft", "speech.request",
            "recording.job",
        )
        private val REVIEW_TYPES = BackupFormat.REVIEW_DATASET_TYPES
        private val PENDING_TYPES = setOf(
            "pending.text", "pending.voice", "pending.reviewVoiceover", "pending.import", "pending.demo",
        )
        /**
         * Exactly 64 lowercase hex characters, the length of a hex SHA-256 digest.
         */
        private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

        // Dataset archive path to record type.
        private val DATASET_TYPE = mapOf(
            "data/cues.jsonl" to "cue",
            "data/voiceovers.jsonl" to "voiceover",
            "data/talk.jsonl" to "talk.message",
            "data/talk-keys.jsonl" to "talk.key",
            "data/demos.jsonl" to "demo",
            "data/transcripts.jsonl" to "transcript",
        )
    }
}
