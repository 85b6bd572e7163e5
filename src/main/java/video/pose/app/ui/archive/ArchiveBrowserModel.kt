/*
 * Turns one archive namespace's content, read through ArchiveContentPort, into display rows held
 * in a single StateFlow of ArchiveBrowserState, and forwards user intents to
 * ArchiveBrowserActions. Content loads run on a launched job. Each namespace selection takes a
 * fresh generation token under the model's monitor, and publish applies an update only while that
 * token is still current, so stop or a later selection silently drops a slower load's results. The
 * visible* extensions filter already-loaded rows by the case-insensitive search text when read, so
 * changing the search never triggers a reload.
 */
package video.pose.app.ui.archive

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import video.pose.app.album.archive.ArchiveContentPort
import video.pose.app.album.archive.ArchiveMediaRef
import video.pose.app.album.archive.archiveAssetRefOf
import video.pose.app.backup.DemoOfflineContent
import video.pose.app.backup.PendingArchive
import video.pose.app.backup.ReviewAngleContent
import video.pose.app.backup.ReviewClipContent
import video.pose.app.backup.TalkKeyContent
import video.pose.app.backup.TalkMessageContent
import video.pose.app.backup.TranscriptContent
import video.pose.app.backup.VoiceoverContent
import video.pose.app.chat.ChatEnvelope
import video.pose.app.ui.t
import video.pose.app.ui.talk.TalkDelivery
import video.pose.app.ui.talk.TalkRole
import video.pose.app.ui.talk.TalkRow

/**
 * A blank search keeps every row; otherwise this is a case-insensitive substring match, so "squat"
 * matches a searchText of "Back Squat".
 */
fun ArchiveBrowserState.visibleClips(): List<ArchiveClipRow> = clips.filter {
    search.isBlank() || it.searchText.contains(search, ignoreCase = true)
}

/**
 * Matches on the first available of message text, transcript or entry id, so rows whose envelope
 * could not be decoded (row null) stay findable by transcript or id.
 */
fun ArchiveBrowserState.visibleTalk(): List<ArchiveTalkRow> = talk.filter {
    search.isBlank() || (it.row?.text ?: it.transcriptText ?: it.entryId).contains(search, ignoreCase = true)
}

fun ArchiveBrowserState.visibleDemos(): List<ArchiveDemoRow> = demos.filter {
    search.isBlank() || it.searchText.contains(search, ignoreCase = true)
}

/**
 * Title and detail are joined by a space before matching, so a voice draft with detail "1500 ms"
 * is found by searching "1500".
 */
fun ArchiveBrowserState.visibleDrafts(): List<ArchiveDraftRow> = drafts.filter {
    search.isBlank() || "${it.title} ${it.detail.orEmpty()}".contains(search, ignoreCase = true)
}

/**
 * The defaults give an actions object whose effects all do nothing and run loads on
 * Dispatchers.Default.
 */
class ArchiveBrowserModel(
    private val port: ArchiveContentPort,
    private val scope: CoroutineScope,
    private val actions: ArchiveBrowserActions = object : ArchiveBrowserActions {},
    private val io: CoroutineDispatcher = Dispatchers.Default,
) {
    private val _state = MutableStateFlow(ArchiveBrowserState())
    val state: StateFlow<ArchiveBrowserState> = _state.asStateFlow()
    // Holds the most recently launched load, whether a namespace-list load or a content load, so
    // the next launch or stop can cancel it.
    private var job: Job? = null
    // Only selectNamespaceAsync reads this flag; setActive writes it.
    private var active = true

    // Monotonic token to reject a slow namespace load that finishes after the
    // user has already moved to another namespace or stopped.
    private var generation = 0

    // Replaces only the namespace list; on failure it sets CORRUPT with a message and keeps the
    // previous list. It is not guarded by the generation token.
    suspend fun loadNamespaces() {
        try {
            _state.value = _state.value.copy(namespaces = port.namespaces())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled job is not reported as an unreadable
            // backup.
            throw e
        } catch (_: Exception) {
            _state.value = _state.value.copy(
                status = ArchiveStatus.CORRUPT,
                message = t(
                    "The backup list could not be read.",
                    "无法读取备份列表。",
                ),
            )
        }
    }

    // Takes its token before any read, so a later selection or stop invalidates it. With
    // generation at 3, this call gets token 4; if stop runs mid-read, generation becomes 5 and
    // every publish(4) below is discarded.
    suspend fun selectNamespace(namespace: String) {
        val token = synchronized(this) {
            generation += 1
            generation
        }
        // Clears all rows and the compare selection up front so the previous namespace's rows
        // never appear under the new selection while LOADING.
        publish(token) {
            it.copy(
            selected = namespace,
            status = ArchiveStatus.LOADING,
            clips = emptyList(),
            talk = emptyList(),
            demos = emptyList(),
            drafts = emptyList(),
            compareSelected = emptyList(),
            message = null,
        )
        }
        try {
            // The namespace must still exist before its content is read.
            val stillPresent = port.namespaces().any { it.namespace == namespace }
            // The rows stay empty from the first publish, so only the status and message change.
            if (!stillPresent) {
                publish(token) {
                    it.copy(
                        status = ArchiveStatus.MISSING,
                        message = t(
                            "This backup is no longer present.",
                            "该备份已不存在。",
                        ),
                    )
                }
                return
            }
            // The reads run one after another. Any throw jumps to the CORRUPT branch before the
            // READY publish, so partial content is never shown.
            val clips = port.clips(namespace)
            val voiceovers = port.voiceovers(namespace)
            val transcripts = port.transcripts(namespace)
            val talkKeys = port.talkKeys(namespace)
            // Voiceovers and transcripts are read once per namespace and shared across every clip.
            val clipRows = clips.map {
                clipRow(it, voiceovers, transcripts)
            }
            val talkRows =
                port.talk(namespace).map { talkRow(it, talkKeys, transcripts) }
            val demoRows = port.demos(namespace).map { demoRow(it) }
            val draftRows = draftRows(port.pending(namespace))
            publish(token) {
                it.copy(
                    status = ArchiveStatus.READY,
                    clips = clipRows,
                    talk = talkRows,
                    demos = demoRows,
                    drafts = draftRows,
                    compareSelected = emptyList(),
                    message = if (clipRows.isEmpty() && talkRows.isEmpty() &&
                        demoRows.isEmpty() && draftRows.isEmpty()
                    ) {
                        t(
                            "Nothing to show in this backup.",
                            "此备份没有可显示的内容。",
                        )
                    } else {
                        null
                    },
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A read failure on this backup is distinguishable from "missing".
            publish(token) {
                it.copy(
                    status = ArchiveStatus.CORRUPT,
                    message = t(
                        "The backup content could not be read.",
                        "无法读取备份内容。",
                    ),
                )
            }
        }
    }

    // The token check and the write share the lock that stop and selectNamespace use for their
    // increments, so an increment cannot land between them. The update is applied to the current
    // value, so the section and search set during a read are kept.
    private fun publish(started: Int, update: (ArchiveBrowserState) -> ArchiveBrowserState) {
        synchronized(this) {
            if (started == generation) _state.value = update(_state.value)
        }
    }

    fun loadNamespacesAsync() {
        // Cancels whatever job is current, including a content load for a selected namespace.
        job?.cancel()
        job = scope.launch(io) { loadNamespaces() }
    }

    fun selectNamespaceAsync(namespace: String) {
        // Does nothing while inactive, so no content load starts after setActive(false).
        if (!active) return
        job?.cancel()
        job = scope.launch(io) { selectNamespace(namespace) }
    }

    // Cancellation alone is not enough. The generation bump turns any later publish from the
    // cancelled load into a no-op even if that load keeps running. Only LOADING is reset to IDLE;
    // READY, MISSING and CORRUPT stay as they are.
    fun stop() {
        job?.cancel()
        job = null
        synchronized(this) {
            generation += 1
            if (_state.value.status == ArchiveStatus.LOADING) {
                // A load that was cut off no longer reports LOADING.
                _state.value = _state.value.copy(status = ArchiveStatus.IDLE)
            }
        }
    }

    // Reactivating reloads the selected namespace's content, or the namespace list when nothing is
    // selected yet. Deactivating cancels loading through stop.
    fun setActive(active: Boolean) {
        this.active = active
        if (!active) {
            stop()
            return
        }
        val namespace = _state.value.selected
        if (namespace != null) {
            // Reloads content for the namespace already chosen.
            selectNamespaceAsync(namespace)
        } else {
            loadNamespacesAsync()
        }
    }

    fun setSection(section: ArchiveSection) {
        _state.value = _state.value.copy(section = section)
    }

    fun setSearch(text: String) {
        _state.value = _state.value.copy(search = text)
    }

    fun toggleCompare(ref: ArchiveMediaRef) {
        val current = _state.value.compareSelected
        val next = when {
            // Refs are matched by key, not by equality, so a second ref with the same key removes
            // the first.
            current.any { it.key == ref.key } -> current.filterNot { it.key == ref.key }
            // At the cap, a further ref is ignored with no feedback, while removal still works.
            current.size >= MAX_COMPARE -> current
            else -> current + ref
        }
        _state.value = _state.value.copy(compareSelected = next)
    }

    fun compare() {
        val selected = _state.value.compareSelected
        // Fires only with two to four refs; a single selection does nothing.
        if (selected.size in 2..MAX_COMPARE) actions.compare(selected)
    }

    fun openClip(row: ArchiveClipRow) {
        // A clip with no angles does nothing. Every angle is passed, including those whose
        // hasMedia is false.
        if (row.angles.isNotEmpty()) actions.openClip(row.angles.map { it.ref })
    }

    fun openDemo(row: ArchiveDemoRow) = actions.openDemo(row.ref)

    fun copyPendingTextToDraft(row: ArchiveDraftRow) {
        // Only TEXT drafts can be copied; other kinds are ignored.
        if (row.kind == ArchiveDraftKind.TEXT) actions.copyPendingTextToDraft(row)
    }

    // The title falls back to "Recording" plus the last six characters of runId, so runId
    // "run-20abc123" gives "Recording abc123". Duration is the longest angle that reports one, or
    // null. Deleted marks are dropped, and an annotation is kept only when it carries an audio
    // ref.
    private fun clipRow(
        clip: ReviewClipContent,
        voiceovers: List<VoiceoverContent>,
        transcripts: List<TranscriptContent>,
    ): ArchiveClipRow = ArchiveClipRow(
        entryId = clip.entryId,
        title = clip.title?.takeIf { it.isNotBlank() }
            ?: "${t("Recording", "录像")} ${clip.runId.takeLast(6)}",
        sessionId = clip.sessionId,
        runId = clip.runId,
        tags = clip.tags,
        note = clip.note,
        favourite = clip.favourite,
        durationMs = clip.angles.mapNotNull { it.durationMs }.maxOrNull(),
        cameras = clip.angles.map { it.cameraName ?: it.cameraId },
        marks = clip.marks
            .filterNot { it.deleted }
            .map { ArchiveMarkRow(it.text, it.cameraId, it.createdAtMs, it.annotation?.takeIf { a -> a.audioMediaRef != null }) },
        voiceovers = voiceovers
            .filter { it.sessionId == clip.sessionId && it.runId == clip.runId }
            .map {
                // Voiceovers belong to a clip only when both session and run match. Any state
                // other than exactly "READY" is shown as interrupted.
                ArchiveVoiceoverRow(
                    entryId = it.entryId,
                    name = it.name,
                    durationMs = it.durationMs,
                    interrupted = it.state != "READY",
                )
            },
        // Transcript linked by exact run and session.
        transcriptText = transcripts.firstOrNull {
            // Only the first transcript with status exactly "ready" and non-blank text is used.
            it.status == "ready" && it.text.isNotBlank() &&
                it.runId == clip.runId && it.sessionId == clip.sessionId
        }?.text,
        angles = clip.angles.map { angleChoice(clip.namespace, clip.entryId, it) },
    )

    // The ref combines the namespace, the clip's entry id and the angle's entry id. The file count
    // includes files that do not resolve to an archive asset.
    private fun angleChoice(
        namespace: String,
        clipEntryId: String,
        angle: ReviewAngleContent,
    ): ArchiveAngleChoice {
        val ref = ArchiveMediaRef(namespace, clipEntryId, angle.entryId)
        return ArchiveAngleChoice(
            ref = ref,
            files = angle.files.size,
            // Playable when at least one file resolves to an archive asset.
            hasMedia = angle.files.any { archiveAssetRefOf(it.mediaRef, namespace) != null },
        )
    }

    private fun talkRow(
        content: TalkMessageContent,
        talkKeys: List<TalkKeyContent>,
        transcripts: List<TranscriptContent>,
    ): ArchiveTalkRow {
        val namespace = content.namespace
        // The key must match both the sender's device and the message's group; a key for the same
        // device in another group does not count.
        val keyAvailable = talkKeys.any {
            it.deviceId == content.sender && it.groupId == content.groupId
        }
        // Archived messages stay unverified; the signature only tells whether
        // the sender's key is held.
        val signature = if (keyAvailable) {
            ArchiveSignature.UNVERIFIED_KEY_HELD
        } else {
            ArchiveSignature.UNVERIFIED_MISSING_KEY
        }
        // Decode failures become null instead of errors. A bad envelope yields no row, and a bad
        // end record leaves the voice duration null and interrupted false.
        val envelope = runCatching { ChatEnvelope.decodeEnvelope(content.envelope) }.getOrNull()
        val end = content.endJson?.let { runCatching { ChatEnvelope.decodeEnd(it) }.getOrNull() }
        // No row when the envelope could not be decoded.
        val row = envelope?.let {
            // Archived rows carry fixed display values: never own, unseen, UPLOADED with zero
            // acks. The picture blob prefers the envelope's blob over the stored blobId.
            TalkRow(
                id = content.entryId,
                sender = content.sender,
                kind = content.kind,
                own = false,
                name = null,
                role = TalkRole.of(null),
                text = it.text,
                sentAtMs = content.sentAtMs,
                sentEarlier = false,
                timeUncertain = false,
                seen = false,
                heard = false,
                delivery = TalkDelivery.UPLOADED,
                acks = 0,
                voiceDurationMs = end?.durationMs,
                voiceInterrupted = end?.status == "interrupted",
                pictureBlobId = it.blob?.id ?: content.blobId,
                run = it.run,
                watchId = it.watch?.id,
                link = it.link,
            )
        }
        return ArchiveTalkRow(
            entryId = content.entryId,
            row = row,
            signature = signature,
            unreadable = row == null,
            transcriptText = transcripts.firstOrNull {
                // The transcript is linked either by a message ref of the form "namespace:entryId"
                // or by the message's logical id.
                it.status == "ready" && it.text.isNotBlank() &&
                    (it.messageRef == "$namespace:${content.entryId}" ||
                        it.messageId == content.logicalId)
            }?.text,
            attachments = content.assets.mapNotNull {
                // Attachments whose media ref does not resolve are dropped instead of being kept
                // as broken entries.
                archiveAssetRefOf(it.mediaRef, namespace)
            },
            voiceChunks = content.voice?.chunks.orEmpty()
                .sortedBy { it.idx }
                .mapNotNull { archiveAssetRefOf(it.mediaRef, namespace) },
        )
    }

    // The category path names are joined with " / ", so ["Sport", "Tennis"] gives "Sport /
    // Tennis". A null angle in the ref marks the demo itself, not a clip angle.
    private fun demoRow(demo: DemoOfflineContent): ArchiveDemoRow = ArchiveDemoRow(
        entryId = demo.entryId,
        title = demo.title,
        category = demo.categoryPath.joinToString(" / ") { it.name },
        uploader = demo.uploaderName,
        sourceUrl = demo.sourceUrl,
        durationUs = demo.durationUs,
        files = demo.files.size,
        hasMedia = demo.files.any { archiveAssetRefOf(it.mediaRef, demo.namespace) != null },
        ref = ArchiveMediaRef(demo.namespace, demo.entryId, null),
    )

    // Rows are grouped by kind in a fixed order (texts, voices, voiceovers, imports, demos) and
    // are not sorted by createdAtMs.
    private fun draftRows(pending: PendingArchive): List<ArchiveDraftRow> = buildList {
        pending.texts.forEach {
            add(
                ArchiveDraftRow(
                    entryId = it.entryId,
                    kind = ArchiveDraftKind.TEXT,
                    title = it.text,
                    detail = null,
                    group = it.destinationGroupId,
                    createdAtMs = it.createdAtMs,
                ),
            )
        }
        pending.voices.forEach {
            // Voice drafts have no text, so the group id serves as the title and the duration as
            // the detail, for example 1500 gives "1500 ms".
            add(
                ArchiveDraftRow(
                    entryId = it.entryId,
                    kind = ArchiveDraftKind.VOICE,
                    title = it.groupId,
                    detail = "${it.durationMs} ms",
                    group = it.groupId,
                    createdAtMs = it.createdAtMs,
                ),
            )
        }
        // The title falls back to the last six characters of runId when the voiceover has no name.
        pending.reviewVoiceovers.forEach {
            add(
                ArchiveDraftRow(
                    entryId = it.entryId,
                    kind = ArchiveDraftKind.VOICEOVER,
                    title = it.name ?: it.runId.takeLast(6),
                    detail = it.state,
                    group = null,
                    createdAtMs = it.createdAtMs,
                ),
            )
        }
        pending.imports.forEach {
            add(
                ArchiveDraftRow(
                    entryId = it.entryId,
                    kind = ArchiveDraftKind.IMPORT,
                    title = it.title ?: it.logicalId,
                    detail = it.origin,
                    group = null,
                    createdAtMs = it.createdAtMs,
                ),
            )
        }
        pending.demos.forEach {
            add(
                ArchiveDraftRow(
                    entryId = it.entryId,
                    kind = ArchiveDraftKind.DEMO,
                    title = it.title,
                    detail = it.requestId,
                    group = null,
                    createdAtMs = it.createdAtMs,
                ),
            )
        }
    }

    companion object {
        /**
         * Bounds both toggleCompare's selection size and the upper end of compare's accepted
         * range.
         */
        const val MAX_COMPARE = 4
    }
}
