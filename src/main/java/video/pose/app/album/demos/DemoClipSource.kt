package video.pose.app.album.demos

import kotlinx.coroutines.withTimeoutOrNull
import android.content.Context
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumExportEdits
import video.pose.app.album.AlbumPlaybackPort
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.AlbumReadRequest
import video.pose.app.album.AlbumShareOffer
import video.pose.app.album.AlbumShareResult
import video.pose.app.album.Clip
import video.pose.app.album.ClipAngle
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.ClipTrims
import video.pose.app.album.Copy
import video.pose.app.album.EmptyClipTrims
import video.pose.app.album.ExportFrame
import video.pose.app.album.ExportFrames
import video.pose.app.album.ExportPlan
import video.pose.app.album.OwnLocalAlbumExport
import video.pose.app.album.OwnLocalAlbumInput
import video.pose.app.album.OwnLocalAlbumNamespace
import video.pose.app.album.stageOwnLocalShare
import video.pose.app.album.Playable
import video.pose.app.album.RunTrim
import video.pose.app.album.Shareable
import video.pose.app.album.burnt
import video.pose.app.album.exportPlan
import video.pose.app.ui.album.DemoPlayback
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Starts following [entry]'s copy and waits up to ten minutes for its result.
 * True iff the copy ends [DemoCopyStatus.OFFLINE]. A copy already OFFLINE or
 * UNAVAILABLE answers at once; a [fence] returning false stops before waiting.
 */
suspend fun followDemoCopy(
    demos: DemoClipSource,
    entry: DemoEntry.Published,
    fence: () -> Boolean,
): Boolean {
    val status = demos.copyStates.value[entry.id]
    if (status == DemoCopyStatus.OFFLINE) return true
    if (status == DemoCopyStatus.UNAVAILABLE) return false
    demos.followCopy(entry)
    // The fence is checked after following starts, so a false fence leaves the copy followed.
    if (!fence()) return false
    // A timeout yields null, which is not OFFLINE, so this returns false.
    return withTimeoutOrNull(600_000L) { demos.awaitFollowed(entry.id) } == DemoCopyStatus.OFFLINE
}

/**
 * The demo album source: published demo videos behind the same [AlbumClips] interface the account
 * path serves. Its reads are this device's own downloaded copies held by [copies].
 *
 * It serves two roles: the browser reads the published collection it was [show]n (instances for
 * other scopes come from [browser] and share the same metadata), and Mine browses this device's own
 * offline copies, with metadata decoded from each row's frozen snapshot.
 */
class DemoClipSource(
    internal val copies: DemoCopies,
    private val owner: String,
    private val accountId: () -> String?,
    private val edits: DemoEdits?,
    private val scope: CoroutineScope,
    private val context: Context? = null,
    /** The exporter used when a plan needs encoding; null when none is available. */
    private val exporter: OwnLocalAlbumExport? = null,
    private val freeBytes: () -> Long = { context?.noBackupFilesDir?.usableSpace ?: 0L },
    private val wallMs: () -> Long = { System.currentTimeMillis() },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val trims: ClipTrims = EmptyClipTrims,
    /** Metadata overrides shared by every instance made through [browser]; a null value hides the entry. */
    private val browserMetadata: MutableStateFlow<Map<String, DemoEntry.Published?>> = MutableStateFlow(emptyMap()),
    /** The export frame resolver; null uses a local one built from [trims]. */
    private val frames: ExportFrames? = null,
) : AlbumClips {

    /** The browsed published collection; empty until [show] sets one. */
    private val browsing = MutableStateFlow<List<DemoEntry.Published>>(emptyList())
    // Each instance, including those made by browser, activates its own namespace for the same
    // owner.
    private val namespace = OwnLocalAlbumNamespace(owner).also { it.activate() }

    // Rows are keyed by demoId. If two rows share an id, associateBy keeps the last one.
    private val rows = copies.rows.map { items -> items.associateBy { it.demoId } }
        .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** Per-demo download state. */
    val copyStates: StateFlow<Map<String, DemoCopyStatus>> =
        rows.map { it.mapValues { (_, row) -> row.copyStatus } }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** Demo clips come from the local store: never loading. */
    override val loading: StateFlow<Boolean> = MutableStateFlow(false)
    override val clips = combine(browsing, rows, browserMetadata) { published, rows, metadata ->
        val me = accountId()
        // A key present in the shared overrides wins: a null value drops the entry, a non-null one
        // replaces it. Ids absent from the overrides keep the browsed or frozen entry.
        shown(published, rows).mapNotNull { entry -> if (entry.id in metadata) metadata[entry.id] else entry }
            .map { entry -> clip(entry, rows[entry.id], me) }
    }.flowOn(io).stateIn(scope, SharingStarted.Eagerly, emptyList())

    override val playback: AlbumPlaybackPort = DemoClipPlaybackPort(this)

    private val followed = ConcurrentHashMap<String, Job>()
    private val shownPages = ConcurrentHashMap<ClipKey, Int>()

    /** When set, follow retries continue only while a surface still shows the demo ([watching]). */
    @Volatile
    var retryOnlyWhileShown: Boolean = false

    /** When set, opening a demo without a local copy requests the copy and streams meanwhile. */
    @Volatile
    var streamWhenMissing: Boolean = false

    /** A fresh instance over the same repositories and shared metadata, bound to [scope]. */
    fun browser(scope: CoroutineScope): DemoClipSource = DemoClipSource(
        copies = copies, owner = owner, accountId = accountId, edits = edits,
        scope = scope, context = context, exporter = exporter,
        freeBytes = freeBytes, wallMs = wallMs, io = io, trims = trims,
        browserMetadata = browserMetadata, frames = frames,
    )

    /** Make the published collection openable; [start] replaces its entry or is prepended. */
    fun show(list: List<DemoEntry.Published> = browsing.value, start: DemoEntry.Published) {
        // An existing entry is replaced in place, keeping its position.
        browsing.value = if (list.any { it.id == start.id }) {
            list.map { if (it.id == start.id) start else it }
        } else {
            listOf(start) + list
        }
    }

    /** The published entry behind a demo clip key, if one is known. */
    fun entry(key: ClipKey): DemoEntry.Published? = if (DemoClips.isDemo(key)) entryOf(key.sessionId) else null

    // Lookup order: shared overrides first, so a hidden id resolves to null even when it is still
    // browsed or copied. Then the browsed list, then the copy row's frozen snapshot.
    internal fun entryOf(id: String): DemoEntry.Published? =
        if (id in browserMetadata.value) browserMetadata.value[id]
        else browsing.value.firstOrNull { it.id == id } ?: rows.value[id]?.frozen()

    /** The entry decoded from a copy row's frozen metadata, if it belongs to that row. */
    private fun DemoCopyRow.frozen(): DemoEntry.Published? {
        val json = metadataJson ?: return null
        // A snapshot that fails to decode, or decodes to a different id than its row, yields no
        // entry rather than a mismatched one.
        return runCatching { DemoJson.decodePublished(json) }.getOrNull()?.takeIf { it.id == demoId }
    }

    /**
     * The browsed collection, or, when nothing is browsed, the frozen entries of this device's
     * offline copies, newest first.
     */
    private fun shown(
        browsing: List<DemoEntry.Published>,
        rows: Map<String, DemoCopyRow>,
    ): List<DemoEntry.Published> = browsing.ifEmpty {
        // Mine lists only OFFLINE rows. Rows still downloading or failed stay out until they
        // finish.
        rows.values.filter { it.copyStatus == DemoCopyStatus.OFFLINE }
            .mapNotNull { it.frozen() }
            .sortedByDescending { it.createdAtMs }
    }

    private fun clip(entry: DemoEntry.Published, row: DemoCopyRow?, me: String?): Clip =
        Clip(
            key = DemoClips.key(entry.id),
            title = entry.title,
            startedWallEpochMs = entry.createdAtMs,
            recording = false,
            hidden = false,
            angles = listOf(ClipAngle(
                cameraId = entry.cameraId,
                cameraName = "",
                copy = copyOf(row),
                // The poster only exists once the copy is offline.
                thumbnail = row?.takeIf { it.copyStatus == DemoCopyStatus.OFFLINE }
                    ?.let(copies::picture),
                durationMs = entry.durationUs / 1_000,
            )),
            riderId = DemoClips.RIDER,
            audio = entry.audio,
            riderName = entry.uploader.name,
        )

    /** The local copy of [entry] as its angle shows it, following the copy's row. */
    fun copyOf(entry: DemoEntry.Published): Flow<Copy> = rows.map { copyOf(it[entry.id]) }

    private fun copyOf(row: DemoCopyRow?): Copy = when (row?.copyStatus) {
        null, DemoCopyStatus.NONE -> Copy.None
        // Byte progress is published separately through progress, so the copy carries 0.
        DemoCopyStatus.DOWNLOADING -> Copy.Downloading(0, null)
        DemoCopyStatus.OFFLINE -> Copy.Offline
        DemoCopyStatus.FAILED -> Copy.Unavailable(Copy.Why.NETWORK)
        DemoCopyStatus.UNAVAILABLE -> Copy.Unavailable(Copy.Why.REFUSED)
    }

    /** Whether [key] names a known demo angle whose local copy is offline. */
    private fun playable(key: AlbumReadKey): Boolean {
        // Only keys with rider and run "demo" whose camera matches the entry are accepted. The
        // same checks appear in streamable and ownLocalReadRequest.
        if (key.riderId != "demo" || key.runId != "demo") return false
        val entry = entryOf(key.sessionId) ?: return false
        if (entry.cameraId != key.cameraId) return false
        val row = rows.value[entry.id] ?: return false
        return row.copyStatus == DemoCopyStatus.OFFLINE
    }

    private fun readKey(clip: ClipKey, cameraId: String): AlbumReadKey =
        AlbumReadKey("demo", clip.sessionId, clip.runId, cameraId)

    /** What can be played now, plus, with [streamWhenMissing], what can still be streamed. */
    internal fun openable(key: AlbumReadKey): Boolean =
        playable(key) || streamWhenMissing && streamable(key)

    private fun streamable(key: AlbumReadKey): Boolean {
        if (key.riderId != "demo" || key.runId != "demo") return false
        val entry = entryOf(key.sessionId) ?: return false
        if (entry.cameraId != key.cameraId) return false
        // Any state except UNAVAILABLE can stream, including a demo with no row yet.
        return rows.value[entry.id]?.copyStatus != DemoCopyStatus.UNAVAILABLE
    }

    override fun refresh() {}

    override fun download(clip: ClipKey, cameraId: String) {
        // The camera is not used. The whole demo is copied, and unknown or non-demo keys are
        // ignored.
        val entry = entry(clip) ?: return
        scope.launch { download(entry) }
    }

    /**
     * Requests and runs a copy of [entry], checking [current] between steps. A failed row is
     * retried first.
     */
    suspend fun download(entry: DemoEntry.Published, current: () -> Boolean = { true }): DemoCopyRow? {
        if (!current()) return null
        val row = copies.status(entry.id)
        // A FAILED row is reset before the request so the following run is not skipped over the
        // old failure.
        if (row?.copyStatus == DemoCopyStatus.FAILED) {
            copies.retry(entry.id)
            if (!current()) return null
        }
        copies.request(entry)
        if (!current()) return null
        return copies.run(entry.id)
    }

    /**
     * [download] retried after each wait in [backoffMs] while the copy fails for a [transient]
     * reason. [current] and [retryWhile] are re-read before every retry; [pause] does the waiting.
     */
    suspend fun downloadWithRetry(
        entry: DemoEntry.Published,
        current: () -> Boolean = { true },
        backoffMs: List<Long> = RETRY_BACKOFF_MS,
        pause: suspend (Long) -> Unit = { delay(it) },
        retryWhile: () -> Boolean = { true },
    ): DemoCopyRow? {
        var row = download(entry, current)
        for (wait in backoffMs) {
            // The first attempt happens outside the loop, so there are at most backoffMs.size
            // retries. With the default waits that is 5 retries after 2+5+15+30+60 = 112 s of
            // pauses. Retrying stops on any non-FAILED result, a stale caller, a closed gate, or a
            // permanent failure reason.
            if (row?.copyStatus != DemoCopyStatus.FAILED || !current() ||
                !retryWhile() || !transient(copies.lastFailure(entry.id))
            ) break
            pause(wait)
            // Checked again after the pause, since the caller may have lost interest while
            // waiting.
            if (!current() || !retryWhile()) break
            row = download(entry, current)
        }
        return row
    }

    /**
     * Downloads [entry] in the background with retries. Idempotent per demo: while a follow is
     * active, later callers share the same job.
     */
    fun followCopy(entry: DemoEntry.Published) {
        // The retry gate is chosen now, so changing retryOnlyWhileShown later does not affect a
        // follow already running.
        val waiting: () -> Boolean = if (retryOnlyWhileShown) ({ shown(entry.id) }) else ({ true })
        // compute runs atomically per key, so concurrent callers cannot start two jobs for one
        // demo. A finished job stays in the map until the next call replaces it.
        followed.compute(entry.id) { _, active ->
            if (active?.isActive == true) active
            else scope.launch { downloadWithRetry(entry, retryWhile = waiting, backoffMs = followBackoffMs) }
        }
    }

    /** The backoff used by [followCopy]. */
    internal var followBackoffMs: List<Long> = RETRY_BACKOFF_MS

    /** Whether a surface currently shows [demoId]. */
    internal fun shown(demoId: String): Boolean = shownPages[DemoClips.key(demoId)] ?: 0 > 0

    override fun watching(clip: ClipKey, cameraId: String?) {
        if (!DemoClips.isDemo(clip)) return
        // Each non-null camera call adds one viewer and each null call removes one. Returning null
        // at zero removes the key, and a removal with no prior add does nothing.
        if (cameraId != null) shownPages.merge(clip, 1, Int::plus)
        else shownPages.computeIfPresent(clip) { _, n -> (n - 1).takeIf { it > 0 } }
    }

    /**
     * Waits for an in-flight [followCopy] to end, then re-reads the row; a copy still downloading
     * is waited out through [settled]. With no follow, the row's state now.
     */
    internal suspend fun awaitFollowed(demoId: String): DemoCopyStatus? {
        followed[demoId]?.join()
        val now = copies.status(demoId)?.copyStatus
        // DOWNLOADING here means a copy is still running without a followed job, for example one
        // started by download(), so the rows flow is awaited instead.
        return if (now == DemoCopyStatus.DOWNLOADING) settled(demoId) else now
    }

    /** Filled progress per demo while a copy runs. */
    val progress: StateFlow<Map<String, Int>>
        get() = copies.progress

    /** The last download failure reason recorded for [demoId], or null. */
    fun failureReason(demoId: String): String? = copies.lastFailure(demoId)

    /** Waits until [demoId]'s row exists and is no longer downloading. */
    internal suspend fun settled(demoId: String): DemoCopyStatus =
        rows.first { it[demoId]?.let { row -> row.copyStatus != DemoCopyStatus.DOWNLOADING } == true }
            .getValue(demoId).copyStatus

    override fun removeDownload(clip: ClipKey, cameraId: String) {
        if (!DemoClips.isDemo(clip)) return
        // The copy is evicted by session id. The entry and any overrides are left as they are.
        scope.launch { copies.evict(clip.sessionId) }
    }

    /** Hiding trashes the entry through [edits]; the local copy is untouched. */
    override fun hide(clip: ClipKey) {
        val entry = entry(clip) ?: return
        scope.launch {
            if (edits?.trash(entry) == true) {
                // A null override hides the entry in every instance made through browser, and only
                // after the trash succeeds.
                browserMetadata.update { it + (entry.id to null) }
                browsing.update { list -> list.filterNot { it.id == entry.id } }
            }
        }
    }

    /** Owner rename; the saved entry replaces the shown one. */
    suspend fun rename(clip: ClipKey, title: String): Boolean =
        edit(clip) { edits?.rename(it, title) }

    /** Owner source-link edit; the saved entry replaces the shown one. */
    suspend fun setSource(clip: ClipKey, sourceUrl: String): Boolean =
        edit(clip) { edits?.source(it, sourceUrl) }

    private suspend fun edit(
        clip: ClipKey,
        write: suspend (DemoEntry.Published) -> DemoEntry.Published?,
    ): Boolean {
        val entry = entry(clip) ?: return false
        val next = write(entry) ?: return false
        // The override is written first so every instance sharing browserMetadata sees the saved
        // entry, including in Mine, where browsing is empty.
        browserMetadata.update { it + (next.id to next) }
        browsing.update { list -> list.map { if (it.id == next.id) next else it } }
        return true
    }
    override fun unhide(clip: ClipKey) {}
    override fun deletePermanently(clips: List<ClipKey>) {}
    override fun emptyRecycleBin() {}

    /** The player's factory, gated by [openable]. */
    override suspend fun open(clip: ClipKey, cameraId: String): Playable? {
        val key = readKey(clip, cameraId)
        if (!openable(key)) return null
        val entry = entry(clip) ?: return null
        // Local bytes play first.
        DemoPlayback.of(copies, entry)?.playable?.let { return it }
        if (!streamWhenMissing) return null
        // Request the copy for a later open and stream now.
        followCopy(entry)
        return copies.stream(entry)
    }

    override suspend fun share(clip: ClipKey, cameraId: String): Shareable? {
        if (!playable(readKey(clip, cameraId))) return null
        val entry = entry(clip) ?: return null
        return DemoPlayback.of(copies, entry)?.let { Shareable(it.playable.files, entry.title) }
    }

    override fun captureOwnLocalRead(clip: Clip, cameraId: String): AlbumReadRequest? {
        val key = readKey(clip.key, cameraId)
        if (!DemoClips.isDemo(clip) || !playable(key)) return null
        // No ticket from the namespace means no read request.
        val ticket = namespace.capture() ?: return null
        // The title is cut to 160 characters before control and surrogate characters are removed,
        // so the label can be shorter than 160. A title made only of removed or blank characters
        // becomes "Video".
        val label = clip.title.take(160).filter { !it.isISOControl() && !it.isSurrogate() }
            .ifBlank { "Video" }
        val request = AlbumReadRequest(
            key = key,
            title = label,
            source = this,
            namespace = namespace,
            ticket = ticket,
            edits = AlbumExportEdits.capture(trims, clip, cameraId),
            mounted = { playable(key) },
        )
        // The request is handed out only while its consent check passes right now.
        return request.takeIf { it.current(this) }
    }

    override suspend fun prepareOwnLocalShare(request: AlbumReadRequest): AlbumShareResult =
        stage(request, request.edits.trim, 32)

    override suspend fun prepareOwnLocalShare(request: AlbumReadRequest, maxItems: Int): AlbumShareResult =
        stage(request, request.edits.trim, maxItems)

    override suspend fun prepareOwnLocalExport(request: AlbumReadRequest, trim: RunTrim): AlbumShareResult =
        stage(request, trim, 32)

    override suspend fun prepareOwnLocalOriginal(request: AlbumReadRequest, maxItems: Int): AlbumShareResult =
        stage(request, null, maxItems, original = true)

    /** The read frame for the request's clip: [frames], or a resolver without remote frames. */
    private suspend fun resolve(request: AlbumReadRequest): ExportFrame {
        val key = ClipKey(request.key.sessionId, request.key.runId)
        // Without shared frames, a resolver is built per call that has no remote freeze frame and
        // reads only local trims.
        return (frames ?: ExportFrames(
            remote = NullFrameRemote,
            local = ExportFrames.local(trims),
        )).resolve(key, request.key.cameraId, request.edits.clip)
    }

    private suspend fun stage(
        request: AlbumReadRequest,
        trim: RunTrim?,
        maxItems: Int,
        original: Boolean = false,
    ): AlbumShareResult {
        // Staging needs a context, so an instance built without one can never share or export.
        val context = context ?: return AlbumShareResult.Unavailable
        // An original ignores trims and stored frames, so no resolve is done.
        val frame = if (original) ExportFrame(null, null, offline = true)
        else resolve(request)
        // A remux with a turning part gets the turn burnt in.
        var plan: ExportPlan = exportPlan(frame, trim)
        // Remux alone cannot apply the rotation, so the plan is rewritten by burnt.
        if (plan is ExportPlan.Remux && plan.quarterTurns != 0) plan = plan.burnt(frame)
        val encode = plan is ExportPlan.Encode
        // Checked after planning because whether an exporter is needed depends on the plan.
        // maxItems outside 1..32 is refused.
        if (maxItems !in 1..32 || !request.current(this) ||
            (encode && exporter == null)
        ) return AlbumShareResult.Unavailable
        val entry = entryOf(request.key.sessionId) ?: return AlbumShareResult.Unavailable
        val playback = DemoPlayback.of(copies, entry) ?: return AlbumShareResult.Unavailable
        val files = playback.playable.files
        val sources = playback.playable.sources
        // The item limit applies only when the files are offered as they are.
        if (!encode && files.size > maxItems) return AlbumShareResult.Unavailable
        var staged: AlbumShareOffer? = null
        try {
            return withContext(io) {
                // exporter is non-null here: an encode plan with no exporter already returned
                // Unavailable.
                val offer = if (encode) exporter!!.stage(
                    context = context,
                    title = request.title,
                    files = files,
                    sources = sources,
                    plan = plan,
                    requestedTrim = trim,
                    current = { request.current(this@DemoClipSource) },
                    freeBytes = freeBytes,
                    requestedAtMs = wallMs(),
                ) else playback.offer(context, files, request.title, wallMs()) { request.current(this@DemoClipSource) }
                // Recorded before returning so that a cancellation arriving after staging still
                // releases the offer below.
                staged = offer
                AlbumShareResult.Ready(offer)
            }
        } catch (e: CancellationException) {
            // A staged offer that is never returned is released.
            staged?.close()
            throw e
        }
    }

    // FREE_FLOOR_BYTES is 524,288,000 bytes.
    companion object {
        /** Free-space floor, bytes (500 MiB). */
        const val FREE_FLOOR_BYTES: Long = 500L * 1024 * 1024

        /** Copy retry backoff, ms. */
        val RETRY_BACKOFF_MS: List<Long> = listOf(2_000L, 5_000L, 15_000L, 30_000L, 60_000L)

        /**
         * Whether a failure reason is worth retrying: no reason, or one that is not a permanent
         * refusal (a `read:` prefix is ignored).
         */
        fun transient(reason: String?): Boolean =
            reason == null || reason.removePrefix("read:") !in PERMANENT

        /**
         * Reasons that no retry can change. transient strips a "read:" prefix first, so
         * "read:identity" is permanent while any unlisted reason is retried.
         */
        private val PERMANENT = setOf(
            "metadata", "identity", "location_refused", "location_gone", "location_not_permitted", "invalid_demo",
        )
    }
}

/** Offers the demo's own [files] as they are, each copied into the own-local share root. */
private suspend fun DemoPlayback.offer(
    context: Context,
    files: List<File>,
    title: String,
    nowMs: Long,
    current: () -> Boolean,
): AlbumShareOffer = stageOwnLocalShare(context, title, files.size, nowMs, current) { index, temp ->
    files[index].copyTo(temp)
    (playable.sources.getOrNull(index)?.durationUs ?: 0L) / 1_000
}

/** Encodes [files] by [plan] into one own-local share file and offers it; throws when it can't. */
private suspend fun OwnLocalAlbumExport.stage(
    context: Context,
    title: String,
    files: List<File>,
    sources: List<ClipPlaybackSource?>,
    plan: ExportPlan,
    requestedTrim: RunTrim?,
    current: () -> Boolean,
    freeBytes: () -> Long,
    requestedAtMs: Long,
): AlbumShareOffer {
    check(freeBytes() >= DemoClipSource.FREE_FLOOR_BYTES) { "storage_low" }
    return stageOwnLocalShare(context, title, 1, requestedAtMs, current) { _, temp ->
        val inputs = ArrayList<OwnLocalAlbumInput>()
        try {
            files.forEachIndexed { index, file ->
                val source = sources.getOrNull(index)
                inputs += OwnLocalAlbumInput(
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                    (source?.durationUs ?: 0L) / 1_000, source, file.length(),
                )
            }
            checkNotNull(write(inputs, temp, requestedTrim, plan as ExportPlan.Encode, current)) { "export_failed" }
        } finally {
            inputs.forEach { it.close() }
        }
    }
}
