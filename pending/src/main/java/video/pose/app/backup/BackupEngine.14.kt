package video.pose.app.backup

import java.io.IOException

/**
 * Stages backup content per namespace through an ExportSession; the session keeps the staged
 * namespaces, pending references and the remote-only file count.
 */
class BackupEngine(private val files: BackupFiles) {
    // A reference noted during staging, with the entry type it is expected to point at.
    private class PendingRef(val ref: String, val expected: String)

    // Per-namespace staging area: dataset lines, manifest entries and the ids already seen.
    class StagedNamespace(val namespace: String, val originArchiveId: String?) {
        /**
         * Keyed by dataset path, so several entry types can share one dataset, such as
         * "data/review.jsonl". Insertion order is kept, so datasets appear in the order they were
         * first written to.
         */
        val datasets = LinkedHashMap<String, StringBuilder>()
        val entries = ArrayList<ManifestEntry>()
        val seen = HashSet<String>()
    }

    /**
     * Declared inner so each session can reach the engine's files.
     */
    inner class ExportSession {
        /**
         * Keyed by container, in the order containers were first staged.
         */
        private val staged = LinkedHashMap<String, StagedNamespace>()
        /**
         * Counts every angle file marked "remote_only", including files with no mediaRef. It is
         * incremented before the null check.
         */
        private var remoteOnly = 0
        /**
         * References are only collected here; nothing in stageLive checks that their targets
         * exist.
         */
        private val refs = ArrayList<PendingRef>()

        /**
         * Declared for Java callers. Being suspend, the method only runs from a coroutine.
         */
        @Throws(IOException::class)
        suspend fun stageLive(
            container: String,
            captured: BackupSnapshot,
        ) {
            // Staging the same container again reuses its area, so entries from earlier calls
            // accumulate. A namespace created here has no origin archive id.
            val stagedNs = staged.getOrPut(container) { StagedNamespace(container, null) }

            // Review dataset: creation sidecars, mark edits, annotation drafts, speech requests,
            // recording jobs, then clips with their angles and marks.
            for (x in captured.creationSidecars) {
                record(
                    stagedNs, dataset = "data/review.jsonl", type = "review.creation",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeCreation(x),
                )
            }
            for (x in captured.markEdits) {
                record(
                    stagedNs, dataset = "data/review.jsonl", type = "review.markEdit",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeMarkEdit(x),
                )
            }
            for (x in captured.annotationDrafts) {
                record(
                    stagedNs, dataset = "data/review.jsonl", type = "annotation.draft",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeDraft(x),
                )
            }
            for (x in captured.speechRequests) {
                record(
                    stagedNs, dataset = "data/review.jsonl", type = "speech.request",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeSpeechRequest(x),
                )
            }
            for (x in captured.recordingJobs) {
                record(
                    stagedNs, dataset = "data/review.jsonl", type = "recording.job",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeRecordingJob(x),
                )
            }
            for (clip in captured.clips) {
                record(
                    stagedNs, dataset = "data/review.jsonl", type = "review.clip",
                    namespace = clip.namespace, entryId = clip.entryId, logicalId = clip.logicalId,
                    line = BackupContentJson.encodeClip(clip),
                )
                // Angle logical ids nest under the clip, for example clip "c1" and camera "front"
                // give "c1/front", and file ordinal 0 below gives "c1/front/0".
                for (angle in clip.angles) {
                    nested(
                        stagedNs,
                        type = "review.angle",
                        entryId = angle.entryId,
                        logicalId = clip.logicalId + "/" + angle.cameraId,
                        value = angle,
                    )
                    for (file in angle.files) {
                        if (file.availability == "remote_only") remoteOnly++
                        file.mediaRef?.let { ref ->
                            refs.add(PendingRef(ref, "media-ref"))
                            // Each angle file with a mediaRef is staged as media and also noted as
                            // a "media-ref" reference.
                            media(
                                stagedNs,
                                type = "review.clip.file",
                                logicalId = clip.logicalId + "/" + angle.cameraId + "/" + file.ordinal,
                                ref = ref,
                                availability = file.availability,
                            )
                        }
                    }
                }
                for (mark in clip.marks) {
                    nested(
                        stagedNs,
                        type = "review.mark",
                        entryId = mark.entryId,
                        logicalId = mark.logicalId,
                        value = mark,
                    )
                    // Within a clip, angles are staged before marks, so an angle this mark points
                    // at has already been recorded when the reference is noted.
                    mark.angleRef?.let { refs.add(PendingRef(it, "review.angle")) }
                    mark.annotation?.audioMediaRef?.let { ref ->
                        refs.add(PendingRef(ref, "review.mark.audio"))
                        // A mark with audio but no audioAvailability is staged as "included".
                        media(
                            stagedNs,
                            type = "review.mark.audio",
                            logicalId = mark.logicalId + "/annotation",
                            ref = ref,
                            availability = mark.annotation.audioAvailability
                                ?: "included",
                        )
                    }
                }
            }

            // Cues / voiceovers.
            for (x in captured.cues) {
                record(
                    stagedNs, dataset = "data/cues.jsonl", type = "cue",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeCue(x),
                )
                x.clipRef?.let { refs.add(PendingRef(it, "review.clip")) }
            }
            for (x in captured.voiceovers) {
                record(
                    stagedNs, dataset = "data/voiceovers.jsonl", type = "voiceover",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeVoiceover(x),
                )
                x.clipRef?.let { refs.add(PendingRef(it, "review.clip")) }
                // The voiceover's own audio is staged as media but not noted as a pending
                // reference; only clipRef is.
                x.mediaRef?.let { ref ->
                    media(
                        stagedNs, type = "voiceover.audio", logicalId = x.logicalId + "/audio",
                        ref = ref, availability = x.availability,
                    )
                }
            }

            // Talk.
            for (x in captured.talk) {
                record(
                    stagedNs, dataset = "data/talk.jsonl", type = "talk.message",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeTalk(x),
                )
                // The chunk record and its media share the logical id message/idx. The entry id
                // gets a suffix, for example entry "m1" with chunk 2 gives "m1.chunk-2.record".
                x.voice?.chunks?.forEach { chunk ->
                    nested(
                        stagedNs, type = "talk.chunk.record",
                        entryId = x.entryId + ".chunk-" + chunk.idx + ".record",
                        logicalId = x.logicalId + "/" + chunk.idx,
                        value = chunk,
                    )
                    chunk.mediaRef?.let { ref ->
                        media(
                            stagedNs, type = "talk.chunk", logicalId = x.logicalId + "/" + chunk.idx,
                            ref = ref, availability = chunk.availability,
                        )
                    }
                }
                // Entry ids use the list index, so assets of the same kind still get distinct
                // entry ids even though their logical ids, built from kind, coincide.
                x.assets.forEachIndexed { index, asset ->
                    nested(
                        stagedNs, type = "talk.asset.record",
                        entryId = x.entryId + ".asset-" + index + ".record",
                        logicalId = x.logicalId + "/" + asset.kind,
                        value = asset,
                    )
                    asset.mediaRef?.let { ref ->
                        media(
                            stagedNs, type = "talk.asset", logicalId = x.logicalId + "/" + asset.kind,
                            ref = ref, availability = asset.availability,
                        )
                    }
                }
            }

            // Keys.
            for (x in captured.keys) {
                record(
                    stagedNs, dataset = "data/talk-keys.jsonl", type = "talk.key",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeKey(x),
                )
            }

            // Pending (texts / voices / review voiceovers / imports / demos).
            for (x in captured.pendingTexts) {
                // All five pending kinds write into the same "data/pending.jsonl" dataset and are
                // told apart by type.
                record(
                    stagedNs, dataset = "data/pending.jsonl", type = "pending.text",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodePendingText(x),
                )
            }
            for (x in captured.pendingVoices) {
                record(
                    stagedNs, dataset = "data/pending.jsonl", type = "pending.voice",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodePendingVoice(x),
                )
                x.mediaRef?.let { ref ->
                    media(
                        stagedNs, type = "pending.voice.audio", logicalId = x.logicalId + "/audio",
                        ref = ref, availability = x.availability,
                    )
                }
            }
            for (x in captured.pendingReviewVoiceovers) {
                record(
                    stagedNs, dataset = "data/pending.jsonl", type = "pending.reviewVoiceover",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodePendingReviewVoiceover(x),
                )
                // The suffix here is "/audio-prefix", not "/audio" as used for pending voices.
                x.mediaRef?.let { ref ->
                    media(
                        stagedNs, type = "pending.reviewVoiceover.audio",
                        logicalId = x.logicalId + "/audio-prefix",
                        ref = ref, availability = x.availability,
                    )
                }
            }
            for (x in captured.pendingImports) {
                record(
                    stagedNs, dataset = "data/pending.jsonl", type = "pending.import",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodePendingImport(x),
                )
                // Source media keeps the default availability.
                x.sourceMediaRef?.let { ref ->
                    media(
                        stagedNs, type = "pending.import.source", logicalId = x.logicalId + "/source",
                        ref = ref,
                    )
                }
                // Rendition logical ids use the ordinal, for example "p1/rendition-1". A rendition
                // without a mediaRef stages nothing.
                x.rendition.forEach { r ->
                    r.mediaRef?.let { ref ->
                        media(
                            stagedNs,
                            type = "pending.import.rendition",
                            logicalId = x.logicalId + "/rendition-" + r.ordinal,
                            ref = ref, availability = r.availability,
                        )
                    }
                }
            }
            for (x in captured.pendingDemos) {
                record(
                    stagedNs, dataset = "data/pending.jsonl", type = "pending.demo",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodePendingDemo(x),
                )
                // Source media keeps the default availability.
                x.sourceMediaRef?.let { ref ->
                    media(
                        stagedNs, type = "pending.demo.source", logicalId = x.logicalId + "/source",
                        ref = ref,
                    )
                }
                x.rendition.forEach { r ->
                    r.mediaRef?.let { ref ->
                        media(
                            stagedNs,
                            type = "pending.demo.rendition",
                            logicalId = x.logicalId + "/rendition-" + r.ordinal,
                            ref = ref, availability = r.availability,
                        )
                    }
                }
            }

            // Demos.
            for (x in captured.demos) {
                record(
                    stagedNs, dataset = "data/demos.jsonl", type = "demo",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeDemo(x),
                )
                // Demo files are staged as media only; they add no pending references and are not
                // counted as remote-only.
                x.files.forEach { file ->
                    file.mediaRef?.let { ref ->
                        media(
                            stagedNs, type = "demo.file", logicalId = x.logicalId + "/" + file.ordinal,
                            ref = ref, availability = file.availability,
                        )
                    }
                }
            }

            // Transcripts.
            for (x in captured.transcripts) {
                record(
                    stagedNs, dataset = "data/transcripts.jsonl", type = "transcript",
                    namespace = x.namespace, entryId = x.entryId, logicalId = x.logicalId,
                    line = BackupContentJson.encodeTranscript(x),
                )
                // Transcripts may point at a talk message, a voiceover, or both, and each present
                // link is noted separately.
                x.messageRef?.let { refs.add(PendingRef(it, "talk.message")) }
                x.voiceoverRef?.let { refs.add(PendingRef(it, "voiceover")) }
            }

            // A namespace that staged nothing is dropped unless it is the snapshot's own.
            if (stagedNs.entries.isEmpty() && captured.capturedNamespace != stagedNs.namespace) {
                // Removal happens only when this container has no entries at all, which includes
                // entries from earlier calls. A container that was staged before and already holds
                // entries stays.
                staged.remove(stagedNs.namespace)
            }
        }
    }
}
