package video.pose.app.backup

import video.pose.app.chat.ChatEnvelope

internal class BackupEngine {
    /**
     * Per-message group data returned in the scan result.
     */
    private class TalkSummary(
        val groupId: String,
        val generation: Long,
        val logicalId: String
    )

    /**
     * Per-voiceover ownership data returned in the scan result.
     */
    private class VoiceoverSummary(
        val riderId: String,
        val sessionId: String,
        val runId: String,
        val logicalId: String
    )

    /**
     * Per-chunk index, AU count and optional media ref, taken from the talk message's voice
     * payload.
     */
    private class ChunkCheck(
        val idx: Int,
        val auCount: Int,
        val ref: String?
    )

    /**
     * Checks one backup line against its manifest entry and gathers its outgoing refs, media
     * availability, nested records and per-type summaries. Returns null on any mismatch, bad
     * value, unresolved ref or decode failure.
     */
    private fun scanRecord(
        entry: ManifestEntry,
        line: String,
        refTypes: Map<String, String>,
        byKey: Map<String, ManifestEntry>
    ): RecordScan? {
        /**
         * Counts angle files whose availability is "remote_only".
         */
        var remoteOnly = 0
        /**
         * Pairs of (ref, expected target type), all resolved against refTypes after the
         * type-specific checks.
         */
        val refs = ArrayList<Pair<String, String>>()
        /**
         * Pairs of (media ref, availability as declared by the referencing record).
         */
        val availability = ArrayList<Pair<String, String>>()
        val nested = ArrayList<NestedDescriptor>()
        var talk: TalkSummary? = null
        var voiceover: VoiceoverSummary? = null
        var transcript: TranscriptSummary? = null
        var keyIdentity: String? = null
        var talkAudio: TalkAudioCheck? = null
        try {
            when (entry.type) {
                "review.creation" -> {
                    val decoded = BackupContentJson.decodeCreation(line)
                    // The decoded row must repeat the manifest's namespace, entry id and logical
                    // id. Its logical id must also be the one derived from owner, session and run.
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId ||
                        decoded.logicalId != backupJournalLogicalId(decoded.owner, decoded.sessionId, decoded.runId)
                    ) return null
                }
                "recording.job" -> {
                    val decoded = BackupContentJson.decodeRecordingJob(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId ||
                        decoded.logicalId != backupJournalLogicalId(decoded.owner, decoded.outputId)
                    ) return null
                }
                "talk.message" -> {
                    val decoded = BackupContentJson.decodeTalk(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    val envelope = runCatching {
                        video.pose.app.chat.ChatEnvelope.decodeEnvelope(decoded.envelope)
                    }.getOrNull() ?: return null
                    // A non-null result from validateEnvelope means the envelope failed
                    // validation.
                    if (ChatEnvelope.validateEnvelope(envelope) != null) return null
                    // The signed envelope and the stored copy must agree field by field, so an
                    // edited stored field no longer matches what was signed.
                    if (envelope.id != decoded.logicalId || envelope.group != decoded.groupId || envelope.from != decoded.sender ||
                        envelope.epoch != decoded.epoch || envelope.seq != decoded.authorSeq || envelope.sentAtMs != decoded.sentAtMs ||
                        envelope.kind != decoded.kind
                    ) return null
                    val signedVoice = envelope.voice
                    val voice = decoded.voice
                    val end = decoded.endJson?.let {
                        runCatching { video.pose.app.chat.ChatEnvelope.decodeEnd(it) }.getOrNull() ?: return null
                    }
                    if (end != null) {
                        if (end.id != decoded.logicalId || end.group != decoded.groupId || end.from != decoded.sender) return null
                        if (end.status != "complete" && end.status != "interrupted") return null
                        // The end marker must agree with the voice payload. For example, chunks
                        // with auCount 2, 2 and 1 need end.chunks = 3, end.aus = 5 and three
                        // SHA-256 hex hashes. With no voice, both counts must be 0.
                        if (end.chunks != (voice?.chunks?.size ?: 0)) return null
                        if (end.aus != (voice?.aus ?: 0)) return null
                        if (end.chunkHashes.size != end.chunks || end.chunkHashes.any { !SHA256_HEX.matches(it) }) return null
                    }
                    if (voice != null) {
                        // The per-chunk AU counts must add up to the declared total. The 2 + 2 + 1
                        // example above needs voice.aus = 5.
                        if (voice.chunks.sumOf { it.auCount } != voice.aus) return null
                        if (signedVoice == null) return null
                        if (voice.sampleRateHz != signedVoice.rate || voice.channels != signedVoice.ch) return null
                        // Only the two signed codecs are accepted. For opus the stored pre-skip
                        // must repeat the signed value, and for aac-lc it must be 0.
                        when (signedVoice.codec) {
                            "opus" -> if (voice.preSkip != signedVoice.preSkipSamples) return null
                            "aac-lc" -> if (voice.preSkip != 0) return null
                            else -> return null
                        }
                        // Chunk indexes must be unique, because they form the nested entry ids
                        // below.
                        if (voice.chunks.map { it.idx }.toSet().size != voice.chunks.size) return null
                        // Every chunk needs a non-empty signature and between 1 and ausPerChunk
                        // AUs. An empty chunk or an overfull one rejects the whole message.
                        if (voice.chunks.any { it.sig.isEmpty() || it.auCount !in 1..signedVoice.ausPerChunk }) return null
                    } else if (end != null || decoded.endSig != null) return null
                    for (chunk in voice?.chunks.orEmpty()) {
                        nested += nestedDescriptor(
                            "talk.chunk.record",
                            "${decoded.entryId}.chunk-${chunk.idx}.record",
                            "${decoded.logicalId}/${chunk.idx}",
                            chunk
                        )
                        chunk.mediaRef?.let {
                            refs += it to "media-ref"
                            availability += it to chunk.availability
                        }
                    }
                    for ((index, asset) in decoded.assets.withIndex()) {
                        if (asset.kind !in setOf("picture", "tts")) return null
                        // The entry id uses the asset's position, while the logical id uses its
                        // kind ("picture" or "tts").
                        nested += nestedDescriptor(
                            "talk.asset.record",
                            "${decoded.entryId}.asset-$index.record",
                            "${decoded.logicalId}/${asset.kind}",
                            asset
                        )
                        asset.mediaRef?.let {
                            refs += it to "media-ref"
                            availability += it to asset.availability
                        }
                    }
                    talk = TalkSummary(decoded.groupId, decoded.generation, decoded.logicalId)
                    // When there is no voice, this records zero AUs and empty hash and chunk
                    // lists.
                    talkAudio = TalkAudioCheck(
                        entry.namespace,
                        entry.entryId,
                        voice?.aus ?: 0,
                        end?.chunkHashes.orEmpty(),
                        voice?.chunks.orEmpty().map { ChunkCheck(it.idx, it.auCount, it.mediaRef) }
                    )
                }
                "pending.voice" -> {
                    val decoded = BackupContentJson.decodePendingVoice(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    // Pending voice is accepted only as opus or aac-lc with "be16" framing.
                    if (decoded.codec !in setOf("opus", "aac-lc") || decoded.framing != "be16") return null
                    decoded.mediaRef?.let {
                        refs += it to "media-ref"
                        availability += it to decoded.availability
                    }
                }
                "talk.key" -> {
                    val decoded = BackupContentJson.decodeKey(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    if (decoded.publicSpki.isEmpty()) return null
                    // Fields are joined with NUL, so different splits of the same characters give
                    // different identities as long as no field contains a NUL.
                    keyIdentity = listOf(
                        decoded.namespace,
                        decoded.groupId,
                        decoded.generation.toString(),
                        decoded.deviceId
                    ).joinToString(separator = "\u0000")
                }
                "cue" -> {
                    val decoded = BackupContentJson.decodeCue(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    decoded.clipRef?.let { refs += it to "review.clip" }
                }
                "demo" -> {
                    val decoded = BackupContentJson.decodeDemo(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    for (file in decoded.files) {
                        if (!validateSource(file.source)) return null
                        file.mediaRef?.let {
                            refs += it to "media-ref"
                            availability += it to file.availability
                        }
                    }
                }
                "pending.demo" -> {
                    val decoded = BackupContentJson.decodePendingDemo(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    decoded.sourceMediaRef?.let {
                        refs += it to "media-ref"
                        availability += it to decoded.availability
                    }
                    for (file in decoded.rendition) {
                        if (!validateSource(file.source)) return null
                        file.mediaRef?.let {
                            refs += it to "media-ref"
                            availability += it to file.availability
                        }
                    }
                }
                "pending.text" -> {
                    val decoded = BackupContentJson.decodePendingText(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                }
                "annotation.draft" -> {
                    val decoded = BackupContentJson.decodeDraft(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId ||
                        decoded.logicalId != backupJournalLogicalId(decoded.owner, decoded.draftId)
                    ) return null
                }
                "speech.request" -> {
                    val decoded = BackupContentJson.decodeSpeechRequest(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId ||
                        decoded.logicalId != backupJournalLogicalId(
                            decoded.readerId,
                            decoded.epoch.toString(),
                            decoded.sourceKey
                        )
                    ) return null
                }
                "review.markEdit" -> {
                    val decoded = BackupContentJson.decodeMarkEdit(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId ||
                        decoded.logicalId != backupJournalLogicalId(decoded.owner, decoded.operationId)
                    ) return null
                }
                "review.clip" -> {
                    val decoded = BackupContentJson.decodeClip(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    for (angle in decoded.angles) {
                        // Angle entry ids become nested entry ids directly, so they must be
                        // non-empty and match ENTRY_ID.
                        if (angle.entryId.isEmpty() || !ENTRY_ID.matches(angle.entryId)) return null
                        if (!validateFrame(angle.frame)) return null
                        nested += nestedDescriptor(
                            "review.angle",
                            angle.entryId,
                            "${decoded.logicalId}/${angle.cameraId}",
                            angle
                        )
                        for (file in angle.files) {
                            if (!validateSource(file.source)) return null
                            // Only angle files add to remoteOnly, and mark audio does not.
                            if (file.availability == "remote_only") remoteOnly++
                            file.mediaRef?.let {
                                refs += it to "media-ref"
                                availability += it to file.availability
                            }
                        }
                    }
                    for (mark in decoded.marks) {
                        if (!ENTRY_ID.matches(mark.entryId)) return null
                        if (!validateDrawing(mark.drawing)) return null
                        nested += nestedDescriptor("review.mark", mark.entryId, mark.logicalId, mark)
                        mark.angleRef?.let { refs += it to "review.angle" }
                        // A mark without an annotation carries no audio to check.
                        val annotation = mark.annotation ?: continue
                        val audioRef = annotation.audioMediaRef
                        if (audioRef != null) {
                            if (
                                annotation.audioAvailability !in setOf("included", "excluded") ||
                                annotation.audioBytes <= 0L ||
                                !SHA256_HEX.matches(annotation.audioSha256)
                            ) return null
                            val audioEntry = byKey["${audioRef.substringBefore(':')}\u0000${audioRef.substringAfter(':', "")}"]
                                ?: return null
                            if (
                                audioEntry.type != "review.mark.audio" ||
                                audioEntry.bytes != annotation.audioBytes ||
                                audioEntry.sha256 != annotation.audioSha256
                            ) return null
                            refs += audioRef to "review.mark.audio"
                            // The !! cannot fail here, because the check above already returned
                            // null for any availability outside "included"/"excluded", and that
                            // includes null.
                            availability += audioRef to annotation.audioAvailability!!
                        } else if (annotation.audioAvailability != null) {
                            return null
                        }
                    }
                }
                "transcript" -> {
                    val decoded = BackupContentJson.decodeTranscript(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    // Exactly one source ref must be present, and it must be the one matching
                    // sourceKind. Any other kind is rejected.
                    val sourceId = when (decoded.sourceKind) {
                        "chat" -> {
                            if (decoded.messageRef == null || decoded.voiceoverRef != null) return null
                            decoded.messageRef
                        }
                        "voiceover" -> {
                            if (decoded.voiceoverRef == null || decoded.messageRef != null) return null
                            decoded.voiceoverRef
                        }
                        else -> return null
                    }
                    // The ref must resolve to a "talk.message" entry for chat and a "voiceover"
                    // entry otherwise.
                    refs += sourceId to if (decoded.sourceKind == "chat") "talk.message" else "voiceover"
                    transcript = TranscriptSummary(
                        decoded.sourceKind,
                        sourceId,
                        decoded.groupId,
                        decoded.generation,
                        decoded.messageId,
                        decoded.riderId,
                        decoded.sessionId,
                        decoded.runId,
                        decoded.voiceoverId
                    )
                }
                "voiceover" -> {
                    val decoded = BackupContentJson.decodeVoiceover(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    // An empty timeline is allowed only when the audio is not marked "included".
                    if (decoded.timeline.isEmpty()) {
                        if (decoded.availability == "included") return null
                    } else if (!validateTimeline(decoded.timeline)) return null
                    decoded.clipRef?.let { refs += it to "review.clip" }
                    decoded.mediaRef?.let {
                        refs += it to "media-ref"
                        availability += it to decoded.availability
                    }
                    voiceover = VoiceoverSummary(
                        decoded.riderId,
                        decoded.sessionId,
                        decoded.runId,
                        decoded.logicalId
                    )
                }
                "pending.import" -> {
                    val decoded = BackupContentJson.decodePendingImport(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    decoded.sourceMediaRef?.let {
                        refs += it to "media-ref"
                        availability += it to decoded.availability
                    }
                    for (file in decoded.rendition) {
                        if (!validateSource(file.source)) return null
                        file.mediaRef?.let {
                            refs += it to "media-ref"
                            availability += it to file.availability
                        }
                    }
                }
                "pending.reviewVoiceover" -> {
                    val decoded = BackupContentJson.decodePendingReviewVoiceover(line)
                    if (decoded.namespace != entry.namespace || decoded.entryId != entry.entryId ||
                        decoded.logicalId != entry.logicalId
                    ) return null
                    // Pending review voiceovers are accepted only as "aac".
                    if (decoded.codec != "aac") return null
                    // The seed is wrapped in brackets so it can go through the same event-prefix
                    // check as the journal prefix.
                    if (!validateEventPrefix("[${decoded.seed}]")) return null
                    if (!validateEventPrefix(decoded.journalPrefix)) return null
                    decoded.mediaRef?.let {
                        refs += it to "media-ref"
                        availability += it to decoded.availability
                    }
                }
                else -> if (entry.type in NESTED_RECORD_TYPES || entry.type in MEDIA_TYPES) return null
            }
        } catch (_: Exception) {
            return null
        }
        // Each reference must resolve to a known entry of the expected type.
        for ((ref, expected) in refs) {
            val namespace = ref.substringBefore(':')
            val entryId = ref.substringAfter(':', "")
            val actual = refTypes["$namespace:$entryId"] ?: return null
            // A "media-ref" expectation accepts any of the MEDIA_TYPES. Every other expectation
            // needs an exact type match.
            val compatible = if (expected == "media-ref") actual in MEDIA_TYPES else actual == expected
            if (!compatible) return null
        }
        return RecordScan(
            refs,
            remoteOnly,
            nested,
            availability,
            talk,
            voiceover,
            transcript,
            keyIdentity,
            talkAudio
        )
    }

}
