package video.pose.app.backup

import java.io.File

internal class BackupEngine(
    private val limits: BackupLimits,
) {
    private class BackupAbort(val reason: String) : Exception(reason)

    private class Extract(
        val manifestBytes: ByteArray,
        val manifest: BackupManifest,
        val raw: Map<String, RawFile>,
    )

    /** A nested record declared inside a top-level record, as the record itself describes it. */
    private class NestedDescriptor(
        val entryId: String,
        val type: String,
        val logicalId: String,
        val bytes: Long,
        val sha256: String,
    )

    /** One extracted entry's file, byte size and SHA-256. */
    private class RawFile(val file: File, val bytes: Long, val sha256: String)

    /** A voice-over manifest entry's identity, for transcript-provenance resolution. */
    private class VoiceoverSummary(
        val riderId: String,
        val sessionId: String,
        val runId: String,
        val logicalId: String,
    )

    /**
     * A chat message's declared group generation, compared against its
     * transcript provenance row.
     */
    private class TalkSummary(
        val groupId: String,
        val generation: Long,
        val logicalId: String,
    )

    /**
     * Parses and validates each dataset record against the manifest: every
     * non-blank line must name a manifest entry of the dataset's expected
     * type, match its declared digest and size, and appear only once. Nested
     * records, transcript provenance and talk audio are checked against the
     * entries they name.
     *
     * Each dataset's non-blank lines are bounded by [BackupLimits.maxDatasetRows].
     *
     * Result:
     *  - `splits`: only records that parsed, matched a manifest entry of the
     *    expected dataset/type, and byte-matched its declared digest and size.
     *  - `refs`: references extracted from the records, first occurrence per namespace.
     *  - `remoteOnlyByNamespace`: per-namespace count of remote-only references.
     * Any duplicate, unknown entry, checksum/size drift, or malformed shape throws.
     */
    private fun parseAndValidateRecords(extracted: Extract): Records {
        // Declared type of every manifest entry, namespaced, for referent checks.
        val refTypes = extracted.manifest.entries.associate { "${it.namespace}:${it.entryId}" to it.type }
        /**
         * Keys join namespace and entryId with NUL, unlike the ':' form in refTypes and the
         * summary maps; every byKey, top and nestedSeen lookup must build the same NUL form.
         */
        val byKey = extracted.manifest.entries.associateBy { "${it.namespace}\u0000${it.entryId}" }
        val top = HashSet<String>()
        val splits = HashMap<String, HashMap<String, MutableList<String>>>()
        // References extracted from each record, kept once per namespace.
        val refs = HashMap<String, MutableList<Pair<String, String>>>()
        // Remote-only references reported by scanRecord, in total and per namespace.
        var remoteOnly = 0
        val remoteOnlyByNamespace = HashMap<String, Int>()
        val refsSeen = HashMap<String, MutableSet<String>>()
        // Nested records declared inside top-level records, keyed like byKey.
        val nestedSeen = HashMap<String, NestedDescriptor>()
        val talkSummaries = HashMap<String, TalkSummary>()
        val voiceoverSummaries = HashMap<String, VoiceoverSummary>()
        val transcripts = mutableListOf<TranscriptSummary>()
        val talkAudio = mutableListOf<TalkAudioCheck>()
        val keyIdentities = HashSet<String>()
        for (path in BackupFormat.DATASETS) {
            checkBudget()
            val rawFile = extracted.raw[path] ?: throw BackupAbort("malformed")
            // The size recorded in RawFile is checked before the text is read, so an oversized
            // dataset is rejected without loading it into memory.
            if (rawFile.bytes > limits.maxDatasetBytes) throw BackupAbort("limit_exceeded")
            // The dataset is read whole and split on '\n'. Blank separator
            // lines are skipped without being counted toward maxDatasetRows.
            var rows = 0
            // A trailing '\r' stays in the line, so it counts toward the line's byte size and
            // digest.
            for (line in rawFile.file.readText(Charsets.UTF_8).split('\n')) {
                // Only empty lines are skipped; a whitespace-only line is counted and parsed like
                // any other.
                if (line.isEmpty()) continue
                // Pre-increment allows exactly maxDatasetRows records: with a limit of 3, the
                // fourth non-empty line aborts.
                if (++rows > limits.maxDatasetRows) throw BackupAbort("limit_exceeded")
                val namespace = BackupContentJson.namespaceOfRecord(line) ?: throw BackupAbort("malformed")
                // Any exception from entryIdOfRecord is reported as "malformed", not passed on.
                val entryId = try {
                    BackupContentJson.entryIdOfRecord(line)
                } catch (e: Exception) {
                    throw BackupAbort("malformed")
                }
                val entry = byKey["$namespace\u0000$entryId"] ?: throw BackupAbort("unknown_entry")
                // Size is compared in UTF-8 bytes, not characters: "é" is one char but two bytes.
                if (BackupContentJson.recordSha256(line) != entry.sha256 ||
                    line.toByteArray(Charsets.UTF_8).size.toLong() != entry.bytes
                ) {
                    throw BackupAbort("checksum_mismatch")
                }
                // Datasets with no DATASET_TYPE mapping skip this check and rely on the
                // review/pending sets and TOP_TYPES below.
                DATASET_TYPE[path]?.let { expected ->
                    if (entry.type != expected) throw BackupAbort("unknown_entry")
                }
                if (path == "data/review.jsonl" && entry.type !in REVIEW_TYPES) {
                    throw BackupAbort("unknown_entry")
                }
                if (path == "data/pending.jsonl" && entry.type !in PENDING_TYPES) {
                    throw BackupAbort("unknown_entry")
                }
                // A line naming a nested-type entry fails here; nested entries are only accepted
                // through scan.nested.
                if (entry.type !in TOP_TYPES) throw BackupAbort("unknown_entry")
                // Checked after the type checks, so one entryId used by two lines, even in
                // different datasets, fails as a duplicate only if both lines pass them.
                if (!top.add("$namespace\u0000$entryId")) throw BackupAbort("duplicate_entry")
                val scan = scanRecord(entry, line, refTypes, byKey) ?: throw BackupAbort("malformed")
                remoteOnly += scan.remoteOnly
                if (scan.remoteOnly > 0) {
                    remoteOnlyByNamespace[namespace] = (remoteOnlyByNamespace[namespace] ?: 0) + scan.remoteOnly
                }
                splits.getOrPut(namespace) { HashMap() }.getOrPut(path) { ArrayList() }.add(line)
                for (pair in scan.refs) {
                    // Deduplicated on pair.first alone; a later pair with the same first and a
                    // different second is dropped.
                    if (refsSeen.getOrPut(namespace) { HashSet() }.add(pair.first)) refs.getOrPut(namespace) { ArrayList() }.add(pair)
                }
                // Every media availability target ("namespace:entryId") must
                // name a manifest entry.
                for (pair in scan.mediaAvailability) {
                    // Splits at the first ':', so the entryId part may itself contain ':'.
                    val targetNamespace = pair.first.substringBefore(':')
                    val targetId = pair.first.substringAfter(':', "")
                    if (byKey["$targetNamespace\u0000$targetId"] == null) {
                        throw BackupAbort("unknown_entry")
                    }
                }
                for (child in scan.nested) {
                    // A nested record is keyed under its parent's namespace.
                    val childKey = "$namespace\u0000${child.entryId}"
                    // Recorded before the manifest lookup, so a child claimed by two parents is a
                    // duplicate even if its entry is unknown.
                    if (nestedSeen.put(childKey, child) != null) throw BackupAbort("duplicate_entry")
                    val claimed = byKey[childKey] ?: throw BackupAbort("unknown_entry")
                    if (claimed.type != child.type ||
                        claimed.logicalId != child.logicalId ||
                        claimed.bytes != child.bytes ||
                        claimed.sha256 != child.sha256
                    ) {
                        throw BackupAbort("unknown_entry")
                    }
                }
                // These maps use the ':' key form that transcript.ref is looked up with.
                scan.talk?.let { talkSummaries["$namespace:$entryId"] = it }
                scan.voiceover?.let { voiceoverSummaries["$namespace:$entryId"] = it }
                scan.transcript?.let { transcripts.add(it) }
                scan.talkAudio?.let { talkAudio.add(it) }
                // No two records may claim one key identity.
                scan.keyIdentity?.let {
                    if (!keyIdentities.add(it)) throw BackupAbort("duplicate_entry")
                }
            }
        }
        // Exact, reciprocal set equality between dataset records and manifest entries.
        if (top != extracted.manifest.entries.filter { it.type in TOP_TYPES }.map { "${it.namespace}\u0000${it.entryId}" }.toSet()) {
            throw BackupAbort("unknown_entry")
        }
        if (nestedSeen.keys != extracted.manifest.entries.filter { it.type in NESTED_RECORD_TYPES }.map { "${it.namespace}\u0000${it.entryId}" }.toSet()) {
            throw BackupAbort("unknown_entry")
        }
        // Transcript provenance must agree with the chat message or voice-over
        // record it names. A chat transcript without a generation is rejected.
        for (transcript in transcripts) {
            if (transcript.sourceKind == "chat") {
                val source = talkSummaries[transcript.ref] ?: throw BackupAbort("unknown_entry")
                if (transcript.groupId != source.groupId ||
                    transcript.generation != source.generation ||
                    transcript.messageId != source.logicalId
                ) {
                    throw BackupAbort("malformed")
                }
            } else if (transcript.sourceKind == "voiceover") {
                val source = voiceoverSummaries[transcript.ref] ?: throw BackupAbort("unknown_entry")
                if (transcript.riderId != source.riderId ||
                    transcript.sessionId != source.sessionId ||
                    transcript.runId != source.runId ||
                    transcript.voiceoverId != source.logicalId
                ) {
                    throw BackupAbort("malformed")
                }
            }
        }
        /**
         * Runs only after every dataset has been read, so audio checks see all records.
         */
        validateTalkAudio(extracted, talkAudio)
        // Read-only copies of the collected per-namespace lists.
        return Records(
            remoteOnly,
            remoteOnlyByNamespace,
            splits.mapValues { dataset -> dataset.value.mapValues { it.value.toList() } },
            refs.mapValues { it.value.toList() },
        )
    }

}
