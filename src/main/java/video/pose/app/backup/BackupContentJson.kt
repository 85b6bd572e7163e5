/*
 * Serializes every backup record type, the manifest and the staging state through one shared JSON
 * configuration, and computes SHA-256 digests as lowercase hex. Record digests hash a record's
 * exact UTF-8 text, while namespace roots hash a canonical array built from the manifest entries
 * of one namespace. Because encoders, decoders and digests all share the same `json` instance,
 * changing its settings changes the stored bytes and therefore every recorded digest.
 */
package video.pose.app.backup

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray

/** Stable canonical codec for stored records and the namespace checksum. */
object BackupContentJson {
    /**
     * Defaults and nulls are always written, so every field appears in the output and equal values
     * encode to identical text; unknown keys make decoding throw instead of being silently
     * dropped.
     */
    val json = Json {
        encodeDefaults = true
        explicitNulls = true
        ignoreUnknownKeys = false
    }

    /**
     * Formatting each signed byte with %02x yields two hex digits, including for negative bytes,
     * so the result is always 64 lowercase characters.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Hashes the literal serialized line, so any difference in whitespace or key order gives a
     * different digest even when the decoded values are equal.
     */
    fun recordSha256(line: String): String = sha256(line.toByteArray(Charsets.UTF_8))

    /** Order-independent root derived from the canonical row tuples. */
    fun namespaceContentSha256(namespace: String, entries: List<ManifestEntry>): String {
        // Entries are filtered to one namespace and sorted by entryId, type and logicalId, so
        // shuffling the input list gives the same root; entries that tie on all three keys keep
        // their input order because the sort is stable.
        val rows = entries.filter { it.namespace == namespace }
            .sortedWith(compareBy({ it.entryId }, { it.type }, { it.logicalId }))
            .map {
                // Each row is a positional tuple of entryId, type, logicalId, bytes and sha256;
                // reordering or adding positions changes every root.
                buildJsonArray {
                    add(JsonPrimitive(it.entryId))
                    add(JsonPrimitive(it.type))
                    add(JsonPrimitive(it.logicalId))
                    add(JsonPrimitive(it.bytes))
                    add(JsonPrimitive(it.sha256))
                }
            }
        // The envelope holds a fixed tag, the number 1 and the namespace name, so identical rows
        // under two namespaces hash differently, and a namespace with no entries still hashes to a
        // defined value over an empty rows array.
        val canonical = buildJsonArray {
            add(JsonPrimitive("pose-backup-v1"))
            add(JsonPrimitive(1))
            add(JsonPrimitive(namespace))
            add(JsonArray(rows))
        }
        // The JsonArray is rendered as compact text with no added whitespace before hashing.
        return sha256(canonical.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Each encode/decode pair uses the same shared configuration, so a value encoded here decodes
     * back with the matching decoder; decoding throws on malformed JSON, missing required fields
     * or extra keys.
     */
    fun encodeClip(value: ReviewClipContent): String =
        json.encodeToString(ReviewClipContent.serializer(), value)

    fun encodeCue(value: CueContent): String =
        json.encodeToString(CueContent.serializer(), value)

    fun encodeVoiceover(value: VoiceoverContent): String =
        json.encodeToString(VoiceoverContent.serializer(), value)

    fun encodeTalk(value: TalkMessageContent): String =
        json.encodeToString(TalkMessageContent.serializer(), value)

    fun encodeKey(value: TalkKeyContent): String =
        json.encodeToString(TalkKeyContent.serializer(), value)

    fun encodeDemo(value: DemoOfflineContent): String =
        json.encodeToString(DemoOfflineContent.serializer(), value)

    fun encodeTranscript(value: TranscriptContent): String =
        json.encodeToString(TranscriptContent.serializer(), value)

    fun encodeCreation(value: ReviewCreationContent): String =
        json.encodeToString(ReviewCreationContent.serializer(), value)

    fun decodeCreation(line: String): ReviewCreationContent =
        json.decodeFromString(ReviewCreationContent.serializer(), line)

    fun decodeMarkEdit(line: String): ReviewMarkEditContent =
        json.decodeFromString(ReviewMarkEditContent.serializer(), line)

    fun decodeDraft(line: String): AnnotationDraftContent =
        json.decodeFromString(AnnotationDraftContent.serializer(), line)

    fun decodeSpeechRequest(line: String): SpeechRequestContent =
        json.decodeFromString(SpeechRequestContent.serializer(), line)

    fun decodeRecordingJob(line: String): RecordingJobContent =
        json.decodeFromString(RecordingJobContent.serializer(), line)

    fun encodeMarkEdit(value: ReviewMarkEditContent): String =
        json.encodeToString(ReviewMarkEditContent.serializer(), value)

    fun encodeDraft(value: AnnotationDraftContent): String =
        json.encodeToString(AnnotationDraftContent.serializer(), value)

    fun encodeSpeechRequest(value: SpeechRequestContent): String =
        json.encodeToString(SpeechRequestContent.serializer(), value)

    fun encodeRecordingJob(value: RecordingJobContent): String =
        json.encodeToString(RecordingJobContent.serializer(), value)

    fun encodePendingText(value: PendingTextContent): String =
        json.encodeToString(PendingTextContent.serializer(), value)

    fun encodePendingVoice(value: PendingVoiceContent): String =
        json.encodeToString(PendingVoiceContent.serializer(), value)

    fun encodePendingReviewVoiceover(value: PendingReviewVoiceoverContent): String =
        json.encodeToString(PendingReviewVoiceoverContent.serializer(), value)

    fun encodePendingImport(value: PendingImportContent): String =
        json.encodeToString(PendingImportContent.serializer(), value)

    fun encodePendingDemo(value: PendingDemoContent): String =
        json.encodeToString(PendingDemoContent.serializer(), value)

    fun decodeClip(text: String): ReviewClipContent =
        json.decodeFromString(ReviewClipContent.serializer(), text)

    fun decodeCue(text: String): CueContent =
        json.decodeFromString(CueContent.serializer(), text)

    fun decodeVoiceover(text: String): VoiceoverContent =
        json.decodeFromString(VoiceoverContent.serializer(), text)

    fun decodeTalk(text: String): TalkMessageContent =
        json.decodeFromString(TalkMessageContent.serializer(), text)

    fun decodeKey(text: String): TalkKeyContent =
        json.decodeFromString(TalkKeyContent.serializer(), text)

    fun decodeDemo(text: String): DemoOfflineContent =
        json.decodeFromString(DemoOfflineContent.serializer(), text)

    fun decodeTranscript(text: String): TranscriptContent =
        json.decodeFromString(TranscriptContent.serializer(), text)

    fun decodePendingText(text: String): PendingTextContent =
        json.decodeFromString(PendingTextContent.serializer(), text)

    fun decodePendingVoice(text: String): PendingVoiceContent =
        json.decodeFromString(PendingVoiceContent.serializer(), text)

    fun decodePendingReviewVoiceover(text: String): PendingReviewVoiceoverContent =
        json.decodeFromString(PendingReviewVoiceoverContent.serializer(), text)

    fun decodePendingImport(text: String): PendingImportContent =
        json.decodeFromString(PendingImportContent.serializer(), text)

    fun decodePendingDemo(text: String): PendingDemoContent =
        json.decodeFromString(PendingDemoContent.serializer(), text)

    /**
     * The manifest and the staging state use the same strict settings as the records, so extra
     * keys in either also fail decoding.
     */
    fun encodeManifest(value: BackupManifest): String =
        json.encodeToString(BackupManifest.serializer(), value)

    fun decodeManifest(text: String): BackupManifest =
        json.decodeFromString(BackupManifest.serializer(), text)

    fun encodeState(value: BackupStagingState): String =
        json.encodeToString(BackupStagingState.serializer(), value)

    fun decodeState(text: String): BackupStagingState =
        json.decodeFromString(BackupStagingState.serializer(), text)

    /** Reads only the entry id without decoding the whole record. */
    fun entryIdOfRecord(text: String): String =
        peek(text, "entryId") ?: throw IllegalArgumentException("entryId")

    /**
     * Unlike entryIdOfRecord, a missing or non-string namespace yields null rather than throwing.
     */
    fun namespaceOfRecord(text: String): String? = peek(text, "namespace")

    /**
     * Parses the text into a JSON tree without mapping it to a record class; a non-object top
     * level, a missing key, or a JSON null or number yields null, while malformed JSON throws.
     */
    private fun peek(text: String, key: String): String? =
        ((json.parseToJsonElement(text) as? JsonObject)?.get(key) as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
}
