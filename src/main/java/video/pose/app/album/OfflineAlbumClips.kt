package video.pose.app.album

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import video.pose.app.album.imports.ImportEngine
import video.pose.app.backup.BackupDurableClips
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal
import video.pose.core.album.CameraAccessFence
import video.pose.core.interval.IntervalExecution
import video.pose.core.pairing.AccountPairing

/** True when [owner] is this device, is readable, or is a listed peer whose row is not a
 * revoked account exchange. */
fun listedOwner(
    self: String,
    owner: String?,
    rows: List<AlbumPeer>,
    readable: Set<String>,
): Boolean = owner == self || owner in readable || rows.any {
    // A listed row counts when it is not revoked, or when it is revoked but is not an account
    // exchange.
    it.peerDeviceId == owner &&
        (it.revokedAt == null || !AccountPairing.isAccountExchange(it.exchangeId))
}

/** True when [owner] is set and, unless logged in, no revoked account-exchange row names it. */
fun serverListedOwner(
    owner: String?,
    loggedIn: Boolean,
    rows: List<AlbumPeer>,
): Boolean = owner != null && (loggedIn || rows.none {
    // Only a revoked account-exchange row for this owner hides it, and being logged in overrides
    // that.
    it.peerDeviceId == owner &&
        it.revokedAt != null &&
        AccountPairing.isAccountExchange(it.exchangeId)
})

/** A walk is needed when the selection changed or has not been walked yet. */
fun selectionNeedsWalk(previous: String?, now: String?, walked: String?): Boolean =
    now != null && (previous != null && now != previous || now != walked)

/**
 * The production [AlbumClips]: the owner's clips read from the durable Room rows, with the shared
 * hidden flags and the run aliases laid over them. [reload] reads Room again; [changed] lays the
 * current overlays over the last read without touching Room. The collectors beside this file feed
 * it (aliases, shared hidden, snapshots, peers, imports, upload streams, selection).
 */
class OfflineAlbumClips internal constructor(
    private val db: PoseV2Database,
    /** This phone's device id: the album's owner. */
    val owner: String,
    internal val authority: AlbumAuthority,
    internal val engine: ImportEngine,
    private val copies: AlbumCopyEngine,
    private val files: AlbumCopyFiles,
    private val operations: SharedVideoOperations,
    private val aliases: AlbumAliases,
    private val lifecycle: AlbumLifecycleRemote,
    private val principal: () -> SpeechPrincipal?,
    /** Emits whenever the signed-in principal changes; the shared hidden overlay follows it. */
    internal val principalChanges: Flow<*>,
    internal val voiceoverSync: RunVoiceoversSync?,
    private val scope: CoroutineScope,
    /** Asks the system for background time (the copy and import work). */
    internal val askForBackgroundWork: () -> Unit,
    /** When set, a pairing change is reported here instead of rescanning the annotation syncs. */
    internal val annotationsReadableChanged: (() -> Unit)? = null,
    private val now: () -> Long = System::currentTimeMillis,
    /** Reads the kept copies for save, share and export; none answers Unavailable. */
    private val ownLocal: OwnLocalAlbumSource? = null,
    private val trims: ClipTrims = EmptyClipTrims,
    private val playbackPort: AlbumPlaybackPort = AlbumPlaybackPort.UNAVAILABLE,
    /** The run posters kept here, laid over the takes' angles; the tiles and covers shown ask for theirs. */
    private val posters: RunPosters? = null,
    /** The annotation syncs a pairing change rescans. */
    internal val metadata: ClipMetadataSync? = null,
    internal val runMarksSync: RunMarksSync? = null,
    /** Walks the selected channel's review list when its selection needs a walk, handing over the runs it named. */
    private val channelWalk: (suspend ((Set<ClipKey>) -> Unit) -> Unit)? = null,
    /** Reads the server's run list again into the album's copy of it, then the clips (a binned run left that list). */
    private val runList: suspend () -> Unit = {},
) : AlbumClips {
    override val playback: AlbumPlaybackPort get() = playbackPort

    override fun wantPoster(clip: ClipKey) {
        posters?.want(shown.value.firstOrNull { it.key == clip }?.angles.orEmpty().map { RunPosterKey(it.cameraId, clip.sessionId, clip.runId) })
    }

    override fun wantCoverPoster(clip: ClipKey) {
        posters?.want(listOfNotNull(shown.value.firstOrNull { it.key == clip }?.let(::coverPosterKey)))
    }


    /** Titles already resolved from [AlbumAliases.runs]; emptied whenever the aliases change. */
    internal val fixed = ConcurrentHashMap<ClipKey, String>()

    /** Hidden flags of the shared metadata (confirmed, overlaid with this principal's pending ones). */
    @Volatile internal var sharedHidden: Map<ClipKey, Boolean> = emptyMap()

    /** The runs the last walk of the selected channel's review list named. */
    @Volatile private var channelListed: Set<ClipKey> = emptySet()

    /** Whether the last walk of the selected channel's review list named [clip]. */
    fun listedByChannelWalk(clip: ClipKey): Boolean = clip in channelListed

    /** The own album's camera fences last applied to [authority]. */
    @Volatile internal var fences: Map<String, CameraAccessFence> = emptyMap()

    /** The last streams reported as still uploading. */
    @Volatile private var uploadStreams: Set<String> = emptySet()

    private val uploading = MutableStateFlow<Set<ClipKey>>(emptySet())

    /** This phone's own runs whose originals still have streams to upload. */
    internal val uploadRuns: StateFlow<Set<ClipKey>> = uploading.asStateFlow()

    @Volatile private var read: List<Clip> = emptyList()

    /** The reads of Room begun, and the latest one laid as [read]: a read begun earlier that ends later doesn't replace it. */
    private val begun = AtomicInteger()
    private var landed = 0

    private val shown = MutableStateFlow<List<Clip>>(emptyList())
    private val busy = MutableStateFlow(false)
    private val failed = MutableStateFlow(false)

    override val clips: StateFlow<List<Clip>> = shown.asStateFlow()
    override val loading: StateFlow<Boolean> = busy.asStateFlow()
    override val loadFailed: StateFlow<Boolean> = failed.asStateFlow()

    /** The server's refusals of bin actions, kept until the screen shows them. */
    private val notices = Channel<LifecycleNotice>(Channel.UNLIMITED)
    override val lifecycleNotices: Flow<LifecycleNotice> = notices.receiveAsFlow()

    /** Tells of [count] runs the server refused for [kind]; an invalid request could not be changed. */
    private fun refused(kind: LifecycleRefused.Kind, count: Int) {
        notices.trySend(LifecycleNotice(when (kind) {
            LifecycleRefused.Kind.LEFT_TO_EXPIRE -> LifecycleNotice.Kind.LEFT_TO_EXPIRE
            LifecycleRefused.Kind.UNSETTLED -> LifecycleNotice.Kind.UNSETTLED
            LifecycleRefused.Kind.INVALID -> LifecycleNotice.Kind.FAILED
        }, count))
    }

    /** Lays the overlays (titles, hidden flags, run posters) over the last read again. */
    fun changed() {
        val runs = aliases.runs.value
        shown.value = read.map { clip ->
            val title = fixed.getOrPut(clip.key) {
                runs[AlbumAliases.runId(clip.key)]?.takeIf { it.isNotBlank() } ?: clip.title
            }
            clip.copy(title = title, hidden = sharedHidden[clip.key] ?: clip.hidden, angles = clip.angles.map { angle ->
                angle.copy(thumbnail = angle.thumbnail ?: posters?.file(RunPosterKey(angle.cameraId, clip.key.sessionId, clip.key.runId)))
            })
        }
    }

    /** Reads the clips from Room again; a failed read keeps the last list and raises [loadFailed]. */
    suspend fun reload() {
        val mine = begun.incrementAndGet()
        busy.value = true
        try {
            val durable = BackupDurableClips(db, owner).clips()
            val keys = durable.mapTo(HashSet()) { it.key }
            // A run in the recycle bin leaves the durable list; its row rebuilds it, with its deletion time.
            val list = durable + db.albumDao().lifecycle(owner)
                .filter { it.state == "TRASH" && ClipKey(it.sessionId, it.runId) !in keys }
                .mapNotNull { recycledClip(it, emptyMap()) }
            synchronized(begun) { if (mine > landed) { read = list; landed = mine } }
            channelWalk?.invoke { channelListed = it }
            failed.value = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed.value = true
        } finally {
            busy.value = false
        }
        changed()
    }

    override fun refresh() {
        scope.launch { reload() }
    }

    /** Whether the album shows no runs: nothing read, or everything hidden. */
    fun shownEmpty(): Boolean = shown.value.all { it.hidden }

    /** Maps the uploading [streams] to the own runs recorded into them. */
    suspend fun recomputeUploadRuns(streams: Set<String> = uploadStreams) {
        uploadStreams = streams
        if (streams.isEmpty()) {
            uploading.value = emptySet()
            return
        }
        val runs = HashSet<ClipKey>()
        for (row in db.cameraJournalDao().allIntervals(owner)) {
            val execution = runCatching {
                journalJson.decodeFromString(IntervalExecution.serializer(), row.payloadJson)
            }.getOrNull() ?: continue
            if (execution.segments.any { it.streamId in streams }) runs.add(ClipKey(row.sessionId, row.runId))
        }
        uploading.value = runs
    }

    override fun hide(clip: ClipKey) = setHidden(clip, true)

    override fun unhide(clip: ClipKey) = setHidden(clip, false)

    /**
     * Journals the flag under the current principal, then moves the run ([move]); without one there is nobody to write it for.
     * A move the server refuses leaves the run where it was, so the flag goes back.
     */
    private fun setHidden(clip: ClipKey, hidden: Boolean) {
        val expected = principal() ?: return
        scope.launch {
            operations.setHidden(clip, hidden, expected)
            if (!move(clip, if (hidden) "TRASH" else "ACTIVE")) operations.setHidden(clip, !hidden, expected)
        }
    }

    /**
     * Moves the run into the recycle bin (TRASH) or out of it (ACTIVE) for everyone; the server's answer, with the
     * deletion time it gives, is kept as the run's lifecycle row. A refused or failed request keeps none; a refused one
     * is told as a notice and answers false.
     */
    private suspend fun move(clip: ClipKey, state: String): Boolean {
        val row = AlbumLifecycleRow(owner, clip.sessionId, clip.runId, state, deletedAtMs = null, expiresAtMs = null,
            pending = true, changedAtMs = now(), displayJson = shown.value.firstOrNull { it.key == clip }?.let(::recycleDisplay))
        try {
            lifecycle.put(row)?.let { db.albumDao().putLifecycle(it) } ?: return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: LifecycleRefused) {
            refused(e.kind, 1)
            return false
        } catch (e: Exception) {
            return true
        }
        reload()
        runList()
        return true
    }

    /** Queues a copy of the clip's [cameraId] angle unless one is queued, fetching or kept. */
    override fun download(clip: ClipKey, cameraId: String) {
        scope.launch {
            val dao = db.albumDao()
            val row = dao.copy(owner, clip.sessionId, clip.runId, cameraId)
            if (row != null && (row.state in AlbumCopyState.LIVE || row.state == AlbumCopyState.OFFLINE.name)) return@launch
            val at = now()
            val queued = row?.copy(state = AlbumCopyState.QUEUED.name, reason = null, wanted = true, queuedAt = at,
                usedAt = at, failures = 0, retryAtElapsedMs = 0L)
                ?: AlbumCopyRow(owner, clip.sessionId, clip.runId, cameraId, AlbumCopyState.QUEUED.name, null, true,
                    null, at, at, 0, null, 0L, null, false, false, null, null, null)
            dao.putCopy(queued)
            askForBackgroundWork()
            reload()
        }
    }

    override fun removeDownload(clip: ClipKey, cameraId: String) {
        scope.launch {
            copies.remove(CopyKey(owner, clip.sessionId, clip.runId, cameraId))
            reload()
        }
    }

    /** An original no longer waited for (the share sheet's cancel) is not kept: its download is removed. */
    override fun cancelPending(clip: ClipKey, cameraId: String) = removeDownload(clip, cameraId)

    /** The take open in the player is copied before the other queued copies; null lets it go. */
    override fun watching(clip: ClipKey, cameraId: String?) {
        if (cameraId != null) copies.watched = CopyKey(owner, clip.sessionId, clip.runId, cameraId)
        else if (copies.watched?.let { it.sessionId == clip.sessionId && it.runId == clip.runId } == true) copies.watched = null
    }

    override val transferSpeeds: StateFlow<Map<ClipKey, Long>> get() = copies.speeds?.speeds ?: noTransferSpeeds

    override fun transferSpeedsVisible(visible: Boolean) {
        copies.speeds?.visible(visible)
    }

    /**
     * Marks each run purged (pending) so it leaves the album at once, drops its copies, then asks the
     * server; a failed request leaves the row pending, a refused one puts the run's row back as it was and is told as
     * a notice (one per kind, counting its runs).
     */
    override fun deletePermanently(clips: List<ClipKey>) {
        scope.launch {
            purge(clips)
            reload()
        }
    }

    override fun emptyRecycleBin() {
        scope.launch {
            purge(db.albumDao().lifecycle(owner).filter { it.state == "TRASH" }.map { ClipKey(it.sessionId, it.runId) })
            reload()
        }
    }

    private suspend fun purge(clips: List<ClipKey>) {
        val dao = db.albumDao()
        val refusals = mutableListOf<LifecycleRefused.Kind>()
        for (clip in clips) {
            val before = dao.lifecycle(owner, clip.sessionId, clip.runId)
            val row = AlbumLifecycleRow(owner, clip.sessionId, clip.runId, "PURGED",
                deletedAtMs = before?.deletedAtMs ?: now(),
                expiresAtMs = null, pending = true, changedAtMs = now())
            dao.putLifecycle(row)
            for (copy in dao.copiesOfRun(owner, clip.sessionId, clip.runId)) {
                if (copy.state == AlbumCopyState.NONE.name) continue
                runCatching { copies.remove(CopyKey(owner, copy.sessionId, copy.runId, copy.cameraId)) }
            }
            try {
                lifecycle.put(row)?.let { dao.putLifecycle(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: LifecycleRefused) {
                refusals += e.kind
                before?.let { dao.putLifecycle(it) } ?: dao.deleteLifecycle(owner, clip.sessionId, clip.runId)
            } catch (e: Exception) {
                // Stays pending; the row keeps the run out of the album.
            }
        }
        refusals.groupingBy { it }.eachCount().forEach { (kind, count) -> refused(kind, count) }
    }

    /** The kept copy's segment files, when the authority lets it play. */
    private suspend fun kept(clip: ClipKey, cameraId: String): Pair<AlbumCopyRow, List<java.io.File>>? {
        val row = db.albumDao().copy(owner, clip.sessionId, clip.runId, cameraId) ?: return null
        if (row.state != AlbumCopyState.OFFLINE.name || !authority.mayPlay(row)) return null
        val key = CopyKey(owner, clip.sessionId, clip.runId, cameraId)
        // The copy's files are its inventory's main lane; doneParts counts pieces, not files.
        val inventory = CopyFile.decode(row.filesJson)?.filterNot { it.follower }?.sortedBy { it.ordinal } ?: return null
        val segments = inventory.map { java.io.File(files.copy(key), it.name) }
        return (row to segments).takeIf { segments.isNotEmpty() && segments.all { it.isFile } }
    }

    /** A kept single-segment copy plays from its file, which it names (a backup ships it); anything else has nothing to open here. */
    override suspend fun open(clip: ClipKey, cameraId: String): Playable? {
        val (row, segments) = kept(clip, cameraId) ?: return null
        val durationMs = row.durationMs?.takeIf { it > 0 && segments.size == 1 } ?: return null
        val source = CopyFile.decode(row.filesJson)?.firstOrNull { !it.follower }?.playbackSource(CopyProjection.decode(row.grantJson))
        return Playable(segments, durationMs, MutableStateFlow(false), listOf(source))
    }

    override suspend fun share(clip: ClipKey, cameraId: String): Shareable? {
        val (_, segments) = kept(clip, cameraId) ?: return null
        return Shareable(segments, shown.value.firstOrNull { it.key == clip }?.title.orEmpty())
    }

    override fun captureOwnLocalRead(clip: Clip, cameraId: String): AlbumReadRequest? {
        val key = AlbumReadKey(clip.riderId ?: owner, clip.key.sessionId, clip.key.runId, cameraId)
        val edits = AlbumExportEdits.capture(trims, clip, cameraId)
        return ownLocal?.capture(key, clip.title, edits) ?: ownLocal?.captureCopy(key, clip.title, edits)
    }

    override suspend fun prepareOwnLocalShare(request: AlbumReadRequest): AlbumShareResult =
        ownLocal?.prepareShare(request) ?: AlbumShareResult.Unavailable

    override suspend fun prepareOwnLocalShare(request: AlbumReadRequest, maxItems: Int): AlbumShareResult =
        ownLocal?.prepareShare(request, maxItems) ?: AlbumShareResult.Unavailable

    override suspend fun prepareOwnLocalExport(request: AlbumReadRequest, trim: RunTrim): AlbumShareResult =
        ownLocal?.prepareExport(request, trim) ?: AlbumShareResult.Unavailable

    override suspend fun prepareOwnLocalOriginal(request: AlbumReadRequest, maxItems: Int): AlbumShareResult =
        ownLocal?.prepareOriginal(request, maxItems) ?: AlbumShareResult.Unavailable

    private companion object {
        val journalJson = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
    }
}
