/*
 * Turns a frozen BackupMetadata into one BackupSnapshot manifest, giving each included row a
 * namespaced entry id and registering the file or byte content it needs as a lease. build runs the
 * mappers in a fixed order, and they share mutable state: per-prefix counters for entry ids, the
 * leases map, and the clip, talk and voiceover ref maps that earlier mappers fill and later ones
 * read. Clips must be mapped before cues and voiceovers, and talk and voiceovers before
 * transcripts, or cross-references come out null or rows are dropped. A media entry is marked
 * "included" only when a lease was actually stored under its ref.
 */
package video.pose.app.backup

import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import video.pose.app.album.Copy
import video.pose.app.album.VoiceoverJournal
import video.pose.app.album.effectiveFrame
import video.pose.app.chat.ChatEnvelope

/**
 * Closed manifest construction: each known row kind has exactly one inclusion/redaction path.
 */
internal class SnapshotBuilder(
    private val namespace: String,
    private val frozen: BackupMetadata,
    private val copies: BackupCopyResolver,
    private val owner: String,
    private val mediaIncluded: Boolean,
) {
    /**
     * Keyed by namespaced media ref and kept in insertion order; storing a second lease under the
     * same ref replaces the first.
     */
    private val leases = linkedMapOf<String, BackupContentLease>()
    /**
     * Last number handed out per id prefix; a prefix that has not been used yet counts as 0.
     */
    private val counters = HashMap<String, Int>()
    /**
     * Maps (sessionId, runId) of each mapped clip to its namespaced ref; mapClips fills it and
     * mapCues and mapVoiceovers read it, so a cue or voiceover whose clip was skipped gets a null
     * clipRef.
     */
    private val clipRefs = HashMap<Pair<String, String>, String>()
    /**
     * Maps a talk message id to its namespaced ref; filled by mapTalk and used by mapTranscripts
     * to resolve chat transcripts.
     */
    private val talkRefs = HashMap<String, String>()
    /**
     * Keyed by "rider/session/run/id"; filled by mapVoiceovers and read by mapTranscripts with a
     * key built the same way.
     */
    private val voiceoverRefs = HashMap<String, String>()

    /**
     * Qualifies an entry id with the namespace, e.g. namespace "ns" and "clip-1" give "ns:clip-1".
     */
    private fun ref(entryId: String): String = "$namespace:$entryId"

    /**
     * Numbers each prefix on its own, so the first "cue" gives "cue-1" while "clip-1" can already
     * exist; the counters live on the instance and are never reset.
     */
    private fun nextId(prefix: String): String {
        val next = (counters[prefix] ?: 0) + 1
        counters[prefix] = next
        return "$prefix-$next"
    }

    private fun leaseFile(
        mediaRef: String,
        file: File,
        sha256: String?,
    ) {
        // An empty checksum string is stored as null, so the lease then carries no checksum.
        leases[mediaRef] = FileLease(file, sha256?.takeIf(String::isNotEmpty))
    }

    /**
     * The mapper calls run in this order because later ones read refs the earlier ones recorded,
     * e.g. mapTranscripts needs talkRefs and voiceoverRefs.
     */
    suspend fun build(): BackupSnapshot {
        val clips = mapClips()
        val cues = mapCues()
        val voiceovers = mapVoiceovers()
        val talk = mapTalk()
        val keys = mapKeys()
        val pendingText = mapPendingTexts()
        val pendingVoice = mapPendingVoices()
        val pendingReviewVoiceovers = mapPendingReviewVoiceovers()
        val pendingImports = mapPendingImports()
        val pendingDemos = mapPendingDemos()
        val demos = mapDemos()
        val transcripts = mapTranscripts()
        // The sidecar, mark-edit, draft, speech and job lists are copied through as they are, with
        // the namespace overwritten, an index-based entry id, and a logical id rebuilt from each
        // row's own identifying fields.
        val creation = frozen.creationSidecars.mapIndexed { index, value ->
            value.copy(
                namespace = namespace,
                entryId = "creation-$index",
                logicalId = backupJournalLogicalId(value.owner, value.sessionId, value.runId),
            )
        }
        val markEdits = frozen.markEdits.mapIndexed { index, value ->
            value.copy(
                namespace = namespace,
                entryId = "markEdit-$index",
                logicalId = backupJournalLogicalId(value.owner, value.operationId),
            )
        }
        val drafts = frozen.annotationDrafts.mapIndexed { index, value ->
            value.copy(
                namespace = namespace,
                entryId = "draft-$index",
                logicalId = backupJournalLogicalId(value.owner, value.draftId),
            )
        }
        // Speech requests have no owner field, so their logical id is built from the reader id,
        // the epoch as text and the source key.
        val speech = frozen.speechRequests.mapIndexed { index, value ->
            value.copy(
                namespace = namespace,
                entryId = "speech-$index",
                logicalId = backupJournalLogicalId(value.readerId, value.epoch.toString(), value.sourceKey),
            )
        }
        val jobs = frozen.recordingJobs.mapIndexed { index, value ->
            value.copy(
                namespace = namespace,
                entryId = "job-$index",
                logicalId = backupJournalLogicalId(value.owner, value.outputId),
            )
        }
        // The leases map is handed over after every mapper has run, so it holds every lease they
        // registered.
        return BackupSnapshot(
            capturedAtMs = frozen.capturedAtMs,
            mediaIncluded = mediaIncluded,
            clips = clips,
            cues = cues,
            voiceovers = voiceovers,
            talk = talk,
            keys = keys,
            pendingTexts = pendingText,
            pendingVoices = pendingVoice,
            pendingReviewVoiceovers = pendingReviewVoiceovers,
            pendingImports = pendingImports,
            pendingDemos = pendingDemos,
            demos = demos,
            transcripts = transcripts,
            leases = leases,
            creationSidecars = creation,
            markEdits = markEdits,
            annotationDrafts = drafts,
            speechRequests = speech,
            recordingJobs = jobs,
            speechRequestScope = frozen.speechRequestScope,
            capturedNamespace = namespace,
        )
    }

    /**
     * Returns null when the annotation has no audio stem or when either the original root or the
     * file cannot be resolved; only then is the verification run on the IO dispatcher.
     */
    private suspend fun annotationLease(annotation: ReviewMarkAnnotation): BackupContentLease? {
        if (annotation.audioStem.isEmpty()) return null
        val root = copies.annotationOriginalRoot() ?: return null
        val file = copies.annotationOriginalFile(annotation.audioStem) ?: return null
        return withContext(Dispatchers.IO) {
            verifyAnnotationLease(root, file, annotation)
        }
    }

    private suspend fun mapClips(): List<ReviewClipContent> {
        val result = mutableListOf<ReviewClipContent>()
        frozen.clips.forEach { clip ->
            if (clip.deletedAtMs != null || clip.importing != null) return@forEach
            // The id is taken only after the deleted and importing checks, so skipped clips use up
            // no numbers.
            val clipId = nextId("clip")
            clipRefs[clip.key.sessionId to clip.key.runId] = ref(clipId)
            // The angle's entry id is not namespaced, e.g. "clip-1.angle-cam2"; only the media
            // refs built from it go through ref.
            val angles = clip.angles.map { angle ->
                val angleRef = "$clipId.angle-${angle.cameraId}"
                val clipVideo = copies.playable(clip.key, angle.cameraId)
                // Three cases: playable local files give one leased "included" entry per file;
                // with no files and a copy that is not Offline, a single "remote_only"
                // placeholder; otherwise no file entries at all.
                val files = if (clipVideo != null && clipVideo.files.isNotEmpty()) {
                    clipVideo.files.mapIndexed { fileOrdinal, file ->
                        val source = clipVideo.sources.getOrNull(fileOrdinal)
                        val mediaRef = ref("$angleRef.file-$fileOrdinal")
                        leaseFile(mediaRef, file, null)
                        // Duration is the mapped source's durationUs divided by 1000, e.g.
                        // 2_500_000 µs becomes 2500 ms; with no source at that ordinal it is 0.
                        MediaFileContent(fileOrdinal, (source?.durationUs ?: 0L) / 1_000L, source?.let {
                            SourceMappingContent(fileOrdinal, it.streamId, it.startTicks, it.timescale, it.durationUs)
                        }, "video/mp4", mediaRef, "included")
                    }
                } else if (angle.copy != Copy.Offline) {
                    listOf(
                        MediaFileContent(0, angle.durationMs ?: 0L, null, null, null, "remote_only"),
                    )
                } else {
                    emptyList()
                }
                // The frame comes from the stored per-angle frame together with the camera's
                // rotation and the clip's start time and import flags.
                val frame = effectiveFrame(
                    frozen.frames[clip.key to angle.cameraId],
                    frozen.cameraRotations[angle.cameraId],
                    clip.startedWallEpochMs,
                    clip.fileImport,
                    clip.notUploaded,
                )
                // Rotation is multiplied by 90, so a stored 1 becomes 90 and 3 becomes 270; the
                // crop values are copied unchanged.
                ReviewAngleContent(
                    entryId = angleRef,
                    cameraId = angle.cameraId,
                    cameraName = angle.cameraName,
                    durationMs = angle.durationMs,
                    partial = angle.partial,
                    frame = frame?.let { value ->
                        FrameContent(
                            value.rotation * 90,
                            value.crop?.let { CropContent(it.leftK, it.topK, it.widthK, it.heightK) },
                        )
                    },
                    files = files,
                )
            }
            val marks = frozen.marks[clip.key].orEmpty()
            // Only live marks are counted. Two live marks with id "m1" both get hashed names,
            // while one live and one deleted "m1" leave the live one as "clip-1.mark-m1".
            val markNameCounts = marks.filterNot { it.deleted }.groupingBy { it.id }.eachCount()
            val markRefs = HashMap<Pair<String, String>, String>()
            val markContent = mutableListOf<ReviewMarkContent>()
            marks.forEach { mark ->
                if (mark.deleted) return@forEach
                // Mark ids shared by several live marks get a hashed, rider-qualified name.
                val markName = if ((markNameCounts[mark.id] ?: 0) > 1) {
                    "$clipId.mark-${BackupContentJson.sha256(backupJournalLogicalId(mark.riderId, mark.id).toByteArray())}"
                } else {
                    "$clipId.mark-${mark.id}"
                }
                markRefs[mark.cameraId to mark.streamId] = ref(markName)
                // Unlike the angle entry id, this angle ref is namespaced; it is null when the
                // mark's camera has no angle in this clip.
                val angleRef = clip.angles.firstOrNull { it.cameraId == mark.cameraId }?.let { "${ref(clipId)}.angle-${it.cameraId}" }
                // The annotation is looked up by rider, session, run and mark id, so marks from
                // different riders with the same id keep separate annotations.
                val annotation = frozen.markAnnotations[BackupMarkKey(mark.riderId, clip.key.sessionId, clip.key.runId, mark.id)]
                markContent += ReviewMarkContent(
                    entryId = markName,
                    logicalId = mark.id,
                    angleRef = angleRef,
                    cameraId = mark.cameraId,
                    streamId = mark.streamId,
                    sourcePtsUs = mark.sourcePtsUs,
                    text = mark.text,
                    drawing = mark.drawing?.encode(),
                    createdAtMs = mark.createdAtMs.takeIf { it > 0L },
                    annotation = annotation?.copy()?.let { value ->
                        val lease = if (mediaIncluded) annotationLease(value) else null
                        // An audio lease is attempted only when media is included; without one the
                        // annotation keeps whatever audio fields it already had.
                        if (lease != null) {
                            val audioRef = ref("$markName.audio")
                            leases[audioRef] = lease
                            value.copy(audioMediaRef = audioRef, audioAvailability = "included")
                        } else {
                            value
                        }
                    },
                )
            }
            val review = frozen.reviews[clip.key]
            // A trim recorded in the frozen metadata takes precedence over the one resolved from
            // the stored copies.
            val trim = frozen.runTrims[clip.key] ?: copies.runTrim(clip.key)
            // The logical id is "session/run"; tags hold at most one item, the review action when
            // it is not blank, and favourite is false when there is no review.
            result += ReviewClipContent(
                namespace = namespace,
                entryId = clipId,
                logicalId = "${clip.key.sessionId}/${clip.key.runId}",
                sessionId = clip.key.sessionId,
                runId = clip.key.runId,
                riderId = clip.riderId,
                title = clip.title,
                tags = listOfNotNull(review?.action?.takeIf { it.isNotBlank() }),
                note = review?.note?.takeIf { it.isNotBlank() },
                favourite = review?.favorite == true,
                startedWallEpochMs = clip.startedWallEpochMs,
                angles = angles,
                runTrim = trim?.let { RunTrimContent(it.fromMs, it.toMs) },
                marks = markContent,
            )
        }
        return result
    }

    /**
     * Every cue is kept; a missing pinnedAtMs is written as 0, and clipRef is null when the cue's
     * clip was skipped or never mapped.
     */
    private fun mapCues(): List<CueContent> = frozen.cues.map { cue ->
        CueContent(
            namespace = namespace,
            entryId = nextId("cue"),
            logicalId = cue.id,
            text = cue.text,
            clipRef = cue.clip?.let { clipRefs[it.sessionId to it.runId] },
            sessionId = cue.clip?.sessionId,
            runId = cue.clip?.runId,
            cameraId = cue.position?.cameraId,
            streamId = cue.position?.streamId,
            sourcePtsUs = cue.position?.sourcePtsUs,
            pinned = cue.pinned,
            pinnedAtMs = cue.pinnedAtMs ?: 0L,
            createdAtMs = cue.createdAtMs,
            doneAtMs = cue.doneAtMs,
        )
    }

    /**
     * Voiceover metadata is joined to its row by the four-part key; metadata with no matching row
     * is skipped, as are deleted rows and DRAFT rows, which mapPendingReviewVoiceovers handles.
     */
    private suspend fun mapVoiceovers(): List<VoiceoverContent> {
        val rowsByKey =
            frozen.voiceoverRows.associateBy { row -> "${row.riderId}/${row.sessionId}/${row.runId}/${row.id}" }
        val result = mutableListOf<VoiceoverContent>()
        frozen.voiceovers.forEach { metadata ->
            val key = metadata.key
            val row = rowsByKey["${key.riderId}/${key.sessionId}/${key.runId}/${key.id}"] ?: return@forEach
            if (row.deleted || row.state == "DRAFT") return@forEach
            val id = nextId("vo")
            // The ref is recorded before any audio is resolved, so a transcript can still point at
            // a voiceover whose audio is unavailable.
            voiceoverRefs["${key.riderId}/${key.sessionId}/${key.runId}/${key.id}"] = ref(id)
            // A ref is reserved only for local voiceovers with an audio stem, and it is only
            // leased when the audio file resolves; the checks against leases below decide
            // "included" versus "unavailable".
            val mediaRef = if (metadata.local && row.audioStem.isNotEmpty()) {
                ref("$id.audio").also { mediaRef ->
                    copies.voiceoverAudio(row)?.let { file ->
                        leaseFile(mediaRef, file, row.audioSha256)
                    }
                }
            } else {
                null
            }
            // Duration prefers the row's value when it is positive and otherwise falls back to the
            // metadata's.
            result += VoiceoverContent(
                namespace = namespace,
                entryId = id,
                logicalId = key.id,
                clipRef = clipRefs[key.sessionId to key.runId],
                state = row.state,
                riderId = key.riderId,
                sessionId = key.sessionId,
                runId = key.runId,
                cameraId = metadata.cameraId,
                durationMs = row.durationMs.takeIf { it > 0L } ?: metadata.durationMs,
                timeline = row.timeline ?: "",
                audioSha256 = row.audioSha256.ifEmpty { null },
                mediaRef = mediaRef?.takeIf { it in leases },
                availability = if (mediaRef != null && mediaRef in leases) "included" else "unavailable",
                createdAtMs = row.createdAtMs,
            )
        }
        return result
    }

    private fun mapTalk(): List<TalkMessageContent> {
        // Collects ids that some withdrawal row targets; the filter below drops both those targets
        // and the withdrawal rows themselves.
        val withdrawn = frozen.talkMessages.mapNotNull { it.withdrawTarget }.toSet()
        // Voice messages are kept only once they have an end record; unfinished local or saved
        // ones go to mapPendingVoices instead.
        return frozen.talkMessages.filter {
            it.id !in withdrawn && it.withdrawTarget == null && (it.kind != "voice" || it.endJson != null)
        }.map { row ->
            val id = nextId("talk")
            talkRefs[row.id] = ref(id)
            // Chunks are sorted by index so the leases and the chunk list follow playback order
            // whatever order they were stored in.
            val chunks = frozen.talkChunks[row.id].orEmpty().sortedBy { it.idx }
            // A decode failure gives null instead of throwing, so the message is still written,
            // only without voice data; a bad end record likewise only loses its AU count.
            val envelope = runCatching { ChatEnvelope.decodeEnvelope(row.envelope) }.getOrNull()
            val end = row.endJson?.let { runCatching { ChatEnvelope.decodeEnd(it) }.getOrNull() }
            // Each chunk gets its own byte lease under a ref such as "ns:talk-3.chunk-0", and each
            // is always marked "included".
            val voice = envelope?.voice?.let { value ->
                val sourceChunks = chunks.mapIndexed { _, chunk ->
                    val mediaRef = ref("$id.chunk-${chunk.idx}")
                    leases[mediaRef] = ByteArrayLease(chunk.bytes)
                    TalkChunkContent(
                        chunk.idx,
                        chunk.auCount,
                        chunk.sig,
                        mediaRef,
                        "included",
                    )
                }
                // The AU total comes from the decoded end record when there is one, and otherwise
                // from the sum of the chunk counts, e.g. 40 + 38 = 78.
                TalkVoiceContent(
                    aus = end?.aus ?: chunks.sumOf { it.auCount },
                    preSkip = value.preSkipSamples ?: 0,
                    sampleRateHz = value.rate,
                    channels = value.ch,
                    chunks = sourceChunks,
                )
            }
            // A message yields at most one asset, and only when its blob id resolves to a known
            // blob; "audio/mpeg" is treated as tts and any other mime as a picture.
            val assets = row.blobId?.let { blobId ->
                frozen.talkBlobs[blobId]?.let { blob ->
                    val mediaRef = ref("$id.asset-$blobId")
                    copies.chatBlobFile(blob)?.let { file ->
                        leaseFile(mediaRef, file, blob.sha256)
                    }
                    listOf(
                        TalkAssetContent(
                            kind = if (blob.mime == "audio/mpeg") "tts" else "picture",
                            mime = blob.mime,
                            mediaRef = mediaRef.takeIf { it in leases },
                            availability = if (mediaRef in leases) "included" else "unavailable",
                        ),
                    )
                }
            }.orEmpty()
            TalkMessageContent(
                namespace = namespace,
                entryId = id,
                logicalId = row.id,
                groupId = row.groupId,
                generation = row.generation,
                epoch = row.epoch,
                sender = row.sender,
                authorSeq = row.authorSeq,
                kind = row.kind,
                sentAtMs = row.sentAtMs,
                receivedAtMs = row.receivedAtMs,
                envelope = row.envelope,
                sig = row.sig,
                endJson = row.endJson,
                endSig = row.endSig,
                blobId = row.blobId,
                voice = voice,
                assets = assets,
            )
        }
    }

    /**
     * Emits one key entry per (member, context, epoch) pair of every member not marked removed; a
     * member with no contexts produces none.
     */
    private fun mapKeys(): List<TalkKeyContent> = frozen.talkMembers.filterNot { it.removed }.flatMap { member ->
        frozen.memberContexts[member.device].orEmpty().map { (context, epoch) ->
            TalkKeyContent(
                namespace = namespace,
                entryId = nextId("key"),
                logicalId = backupJournalLogicalId(member.device, context, epoch.toString()),
                groupId = context,
                generation = epoch,
                deviceId = member.device,
                role = member.role,
                name = member.name,
                publicSpki = member.publicSpki,
            )
        }
    }

    /**
     * Only ready transcripts with text are considered, and sourceJson must parse to a JSON object
     * or the row is dropped.
     */
    private fun mapTranscripts(): List<TranscriptContent> = frozen.transcripts.filter { it.status == "ready" && it.text != null }.mapNotNull { row ->
        val object_ = runCatching { BackupContentJson.json.parseToJsonElement(row.sourceJson) as? JsonObject }.getOrNull() ?: return@mapNotNull null
        // Returns only string primitives; a numeric or missing field gives null.
        fun value(name: String): String? = (object_[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // A voiceover target needs all four fields: the joined key has exactly three slashes,
        // while one missing field leaves two and yields null. Any source that cannot be resolved
        // to a mapped message or voiceover drops the transcript.
        val target = when (row.sourceKind) {
            "chat" -> value("messageId")?.let(talkRefs::get)
            "voiceover" -> listOfNotNull(
                value("riderId"),
                value("sessionId"),
                value("runId"),
                value("voiceoverId"),
            ).joinToString("/").takeIf { it.count { c -> c == '/' } == 3 }?.let(voiceoverRefs::get)
            else -> null
        } ?: return@mapNotNull null
        // Generation is read only from a non-string primitive, so a generation stored as a quoted
        // string is left null.
        TranscriptContent(
            namespace = namespace,
            entryId = nextId("transcript"),
            logicalId = row.sourceKey,
            sourceKind = row.sourceKind,
            messageRef = target.takeIf { row.sourceKind == "chat" },
            voiceoverRef = target.takeIf { row.sourceKind == "voiceover" },
            groupId = value("group"),
            generation = (object_["generation"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull,
            messageId = value("messageId"),
            riderId = value("riderId"),
            sessionId = value("sessionId"),
            runId = value("runId"),
            voiceoverId = value("voiceoverId"),
            text = row.text.orEmpty(),
            version = row.version,
            updatedAtMs = row.updatedAtMs,
        )
    }

    /**
     * Each queued text is credited to the builder's owner, whatever author the stored row may
     * have.
     */
    private fun mapPendingTexts(): List<PendingTextContent> = frozen.pendingSends.map { row ->
        PendingTextContent(
            namespace = namespace,
            entryId = nextId("pending-text"),
            logicalId = row.id,
            text = row.text,
            destinationGroupId = row.groupId,
            destinationGeneration = row.generation,
            authorId = owner,
            createdAtMs = row.createdAtMs,
        )
    }

    /**
     * Selects voice messages that have no end record and are in state local or saved; the rest are
     * covered by mapTalk or not written at all.
     */
    private fun mapPendingVoices(): List<PendingVoiceContent> = frozen.talkMessages.filter { it.kind == "voice" && it.endJson == null && (it.state == "local" || it.state == "saved") }.mapNotNull { row ->
        val envelope = runCatching { ChatEnvelope.decodeEnvelope(row.envelope) }.getOrNull() ?: return@mapNotNull null
        val voice = envelope.voice ?: return@mapNotNull null
        val id = nextId("pending-voice")
        val chunks = frozen.talkChunks[row.id].orEmpty().sortedBy { it.idx }
        // All chunks are joined in index order into one byte lease; with no chunks there is no
        // ref, the entry is "unavailable" and aus is null.
        val mediaRef = ref("$id.audio").takeIf { chunks.isNotEmpty() }
        if (mediaRef != null) {
            leases[mediaRef] = ByteArrayLease(
                chunks.fold(ByteArrayOutputStream()) { output, chunk -> output.also { it.write(chunk.bytes) } }.toByteArray(),
            )
        }
        // Duration falls back to 0 when voiceDurationMs gives null.
        PendingVoiceContent(
            namespace = namespace,
            entryId = id,
            logicalId = row.id,
            groupId = row.groupId,
            generation = row.generation,
            durationMs = ChatEnvelope.voiceDurationMs(voice, chunks.sumOf { it.auCount }) ?: 0L,
            codec = voice.codec,
            framing = "be16",
            preSkip = voice.preSkipSamples,
            sampleRateHz = voice.rate,
            channels = voice.ch,
            aus = chunks.sumOf { it.auCount }.takeIf { chunks.isNotEmpty() },
            mediaRef = mediaRef,
            availability = if (mediaRef != null) "included" else "unavailable",
            createdAtMs = row.sentAtMs,
        )
    }

    /**
     * Only live DRAFT rows are written here, the mirror of the DRAFT filter in mapVoiceovers.
     */
    private suspend fun mapPendingReviewVoiceovers(): List<PendingReviewVoiceoverContent> = frozen.voiceoverRows.filter { it.state == "DRAFT" && !it.deleted }.map { row ->
        val id = nextId("pending-vo")
        val mediaRef = ref("$id.audio").takeIf { row.audioStem.isNotEmpty() }
        if (mediaRef != null) {
            copies.voiceoverAudio(row)?.let { file ->
                leaseFile(mediaRef, file, row.audioSha256)
            }
        }
        // A journal that cannot be read turns into an empty list and so "[]". Because that is only
        // two characters, it and a missing journal both fall back to "[timeline]", e.g. "[]" when
        // the timeline is null.
        val journal = copies.voiceoverJournal(row)
            ?.let { file -> runCatching { VoiceoverJournal.read(file) }.getOrNull().orEmpty() }
            ?.joinToString(",", "[", "]") { installedEvent -> installedEvent.encode() }
        PendingReviewVoiceoverContent(
            namespace = namespace,
            entryId = id,
            logicalId = row.id,
            riderId = row.riderId,
            sessionId = row.sessionId,
            runId = row.runId,
            cameraId = row.cameraId,
            state = row.state,
            seed = row.timeline ?: "",
            journalPrefix = journal?.takeIf { it.length > 2 } ?: "[${row.timeline.orEmpty()}]",
            truncatedMs = row.truncatedMs,
            interrupted = row.interrupted,
            codec = "aac",
            mediaRef = mediaRef?.takeIf { it in leases },
            availability = if (mediaRef != null && mediaRef in leases) "included" else "unavailable",
            createdAtMs = row.createdAtMs,
        )
    }

    /**
     * The import source is leased with its checksum. Each rendition file is leased and marked
     * "included" with duration 0. The entry's own availability reflects only the source.
     */
    private fun mapPendingImports(): List<PendingImportContent> = frozen.importJobs.map { row ->
        val id = nextId("pending-import")
        val sourceRef = ref("$id.source")
        copies.importSourceFile(row)?.let { file ->
            leaseFile(sourceRef, file, row.sourceSha256)
        }
        val outputs = copies.importRenditionFiles(row).mapIndexed { ordinal, file ->
            val mediaRef = ref("$id.rendition-$ordinal")
            leaseFile(mediaRef, file, null)
            MediaFileContent(
                ordinal = ordinal,
                durationMs = 0L,
                mime = "video/mp4",
                mediaRef = mediaRef,
                availability = "included",
            )
        }
        PendingImportContent(
            namespace = namespace,
            entryId = id,
            logicalId = row.id,
            origin = row.origin,
            stage = row.stage,
            quality = row.quality,
            title = row.defaultTitle,
            dateSource = row.dateSource,
            durationUs = row.durationUs,
            outputBytes = row.outputBytes,
            sourceName = row.sourceName,
            sourceSizeBytes = row.sourceSizeBytes.takeIf { it > 0L },
            sourceMediaRef = sourceRef.takeIf { it in leases },
            rendition = outputs,
            availability = if (sourceRef in leases) "included" else "unavailable",
            createdAtMs = row.createdAtMs,
        )
    }

    private fun mapPendingDemos(): List<PendingDemoContent> = frozen.demoUploads.map { row ->
        val id = nextId("pending-demo")
        // Unlike imports, the demo source is leased without a checksum; the category falls back to
        // "" when folderId is null.
        val sourceRef = ref("$id.source")
        copies.demoSourceFile(row)?.let { file ->
            leaseFile(sourceRef, file, null)
        }
        val outputs = copies.demoRenditionFiles(row).mapIndexed { ordinal, file ->
            val mediaRef = ref("$id.rendition-$ordinal")
            leaseFile(mediaRef, file, null)
            MediaFileContent(
                ordinal = ordinal,
                durationMs = 0L,
                mime = "video/mp4",
                mediaRef = mediaRef,
                availability = "included",
            )
        }
        PendingDemoContent(
            namespace = namespace,
            entryId = id,
            logicalId = row.demoId,
            requestId = row.requestId,
            importId = row.importId,
            title = row.title,
            categoryId = row.folderId ?: "",
            sourceUrl = row.sourceUrl,
            sourceMediaRef = sourceRef.takeIf { it in leases },
            rendition = outputs,
            availability = if (sourceRef in leases) "included" else "unavailable",
            createdAtMs = row.createdAtMs,
        )
    }

    /**
     * Every offline demo file is leased without checking that the file exists. A source mapping is
     * written only when the file has startTicks; timescale defaults to 1_000_000 and durationUs to
     * durationMs × 1000, e.g. 1500 ms gives 1_500_000.
     */
    private fun mapDemos(): List<DemoOfflineContent> = frozen.demoCopies.map { row ->
        val id = nextId("demo")
        DemoOfflineContent(
            namespace = namespace,
            entryId = id,
            logicalId = row.demoId,
            demoId = row.demoId,
            title = row.title,
            categoryId = row.categoryId,
            categoryPath = row.categoryPath.map { (folderId, name) -> CategoryNodeContent(folderId, name) },
            uploaderId = row.uploaderId,
            uploaderName = row.uploaderName,
            sourceUrl = row.sourceUrl,
            version = row.version,
            createdAtMs = row.createdAtMs,
            durationUs = row.durationUs,
            cameraId = row.cameraId,
            streamId = row.streamId,
            files = row.files.map { file ->
                val mediaRef = ref("$id.file-${file.ordinal}")
                leaseFile(mediaRef, file.file, null)
                MediaFileContent(
                    ordinal = file.ordinal,
                    durationMs = file.durationMs,
                    source = file.startTicks?.let { startTicks ->
                        SourceMappingContent(
                            ordinal = file.ordinal,
                            streamId = row.streamId.orEmpty(),
                            startTicks = startTicks,
                            timescale = file.timescale ?: 1_000_000L,
                            durationUs = file.durationUs ?: file.durationMs * 1_000L,
                            fromUs = file.fromUs,
                            toUs = file.toUs,
                        )
                    },
                    mime = "video/mp4",
                    mediaRef = mediaRef,
                    availability = "included",
                )
            },
        )
    }
}
