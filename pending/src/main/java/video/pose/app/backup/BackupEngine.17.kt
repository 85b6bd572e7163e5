package video.pose.app.backup

import java.io.File
import java.security.MessageDigest

@Suppress("LargeClass", "TooManyFunctions")
class BackupEngine {

    inner class ExportSession {

        /** SHA-256 of a lease's bytes, checking the budget before each read. */
        suspend fun hashOf(lease: BackupContentLease): String {
            // A new digest per call, so concurrent hashOf calls share no state.
            val md = MessageDigest.getInstance("SHA-256")
            // use closes the stream on every exit, including when checkBudget throws partway
            // through.
            lease.open().use {
                // A fixed 64 KiB buffer keeps memory flat however large the lease is.
                val buf = ByteArray(65536)
                while (true) {
                    checkBudget()
                    val n = it.read(buf)
                    // read returns -1 at end of stream; 0 cannot occur with a non-empty buffer, so
                    // both end the loop.
                    if (n <= 0) break
                    md.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, negative bytes included (-1 gives "ff"),
            // so the result is always 64 characters.
            return md.digest().joinToString("") { b -> "%02x".format(b) }
        }
    }

    private class Records(
        val remoteOnly: Int,
        val remoteOnlyByNamespace: Map<String, Int>,
        val splits: Map<String, Map<String, List<String>>>,
        val refs: Map<String, List<Pair<String, String>>>,
    )

    private class StagedNamespace(val namespace: String, val originArchiveId: String?) {
        /**
         * LinkedHashMap keeps datasets in the order they were first added.
         */
        val datasets = LinkedHashMap<String, StringBuilder>()
        val entries = ArrayList<ManifestEntry>()
        val seen = HashSet<String>()
    }

    private class PendingRef(val ref: String, val expected: String)

    private class StagedMedia(
        val file: File,
        val path: String,
        val bytes: Long,
        val sha256: String,
        val crc: Long,
    )

    private class VerifiedStaging(val preview: BackupImportPreview, val token: BackupImportToken)

    private class Extract(
        val manifestBytes: ByteArray,
        val manifest: BackupManifest,
        val raw: Map<String, RawFile>,
    )

    private class RawFile(val file: File, val bytes: Long, val sha256: String)

    private class NestedDescriptor(
        val entryId: String,
        val type: String,
        val logicalId: String,
        val bytes: Long,
        val sha256: String,
    )

    private class ChunkCheck(val idx: Int, val auCount: Int, val ref: String?)

    private class TalkAudioCheck(
        val namespace: String,
        val entryId: String,
        val aus: Int,
        val chunkHashes: List<String>,
        val chunks: List<ChunkCheck>,
    )

    private class RecordScan(
        val refs: List<Pair<String, String>>,
        val remoteOnly: Int,
        val nested: List<NestedDescriptor> = emptyList(),
        val mediaAvailability: List<Pair<String, String>> = emptyList(),
        val talk: TalkSummary? = null,
        val voiceover: VoiceoverSummary? = null,
        val transcript: TranscriptSummary? = null,
        val keyIdentity: String? = null,
        val talkAudio: TalkAudioCheck? = null,
    )

    private class TalkSummary(val groupId: String, val generation: Long, val logicalId: String)

    private class VoiceoverSummary(
        val riderId: String,
        val sessionId: String,
        val runId: String,
        val logicalId: String,
    )

    private class TranscriptSummary(
        val sourceKind: String,
        val ref: String,
        val groupId: String?,
        val generation: Long?,
        val messageId: String?,
        val riderId: String?,
        val sessionId: String?,
        val runId: String?,
        val voiceoverId: String?,
    )
}
