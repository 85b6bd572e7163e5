/*
 * Assembles this device's album clips straight from durable Room tables. `clips` loads the
 * lifecycle index and name table once, then collects candidates from five sources in a fixed
 * order: cached server runs, on-device plans, camera journal intervals, import jobs and leftover
 * offline copies. It keeps the first clip seen for each key. The cache and plan sources are read
 * with keyset paging, and the offline-copy source with a two-field cursor; each paged loop resumes
 * from its last row until a page comes back shorter than PAGE. Every source turns copy rows into
 * angles through `angle` and takes names from the shared alias and phone-name lookups.
 */
package video.pose.app.backup

import kotlinx.serialization.json.Json
import video.pose.app.album.AlbumAliases
import video.pose.app.album.AlbumCacheJson
import video.pose.app.album.AlbumCopyRow
import video.pose.app.album.AlbumCopyState
import video.pose.app.album.AlbumDao
import video.pose.app.album.AlbumLifecycleRow
import video.pose.app.album.Clip
import video.pose.app.album.ClipAngle
import video.pose.app.album.ClipKey
import video.pose.app.album.Copy
import video.pose.app.album.ImportProgress
import video.pose.app.album.imports.ImportJobStatus
import video.pose.app.album.imports.ImportStage
import video.pose.app.album.imports.ImportStored
import video.pose.app.interval.IntervalExecutionRow
import video.pose.app.interval.PoseV2Database
import video.pose.app.ui.PhoneNames
import video.pose.core.album.RunOrigin
import video.pose.core.album.ServerRun
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.SessionIds

/**
 * Builds the list of clips straight from durable Room rows, walking pages of [PAGE]
 * and emitting at most one `Clip` (plus its angles) per key.
 *
 * Names come from the same `AlbumAliases` run aliases and `PhoneNames` fallback for
 * devices. Rows whose album lifecycle is no longer active are skipped.
 */
internal class BackupDurableClips(
    private val db: PoseV2Database,
    private val owner: String,
    private val deviceName: (String) -> String = PhoneNames::of,
) {
    /**
     * Lenient decoder for journal payloads: extra fields are ignored, and any other decode failure
     * becomes null in `execution` instead of throwing.
     */
    private val journalJson = Json { ignoreUnknownKeys = true }

    suspend fun clips(): List<Clip> {
        val dao = db.albumDao()
        // Lifecycle index up front: which keys are ACTIVE and which are gone, so each
        // source can skip trashed/expired/purged rows without a second walk.
        val lifecycle = HashMap<ClipKey, AlbumLifecycleRow>()
        // If two lifecycle rows share a key, the later row overwrites the earlier one.
        for (row in dao.lifecycle(owner)) lifecycle[ClipKey(row.sessionId, row.runId)] = row
        val names = dao.names(owner)
        // `associate` keeps the last name when an item id repeats within a kind.
        val runname = names.filter { it.kind == "run" }.associate { it.itemId to it.name }
        val phone = names.filter { it.kind == "phone" }.associate { it.itemId to it.name }
        // A blank alias counts as no alias, so each source falls back to its own default title.
        val alias: (ClipKey) -> String? = { k -> runname[AlbumAliases.runId(k)]?.takeIf { it.isNotBlank() } }
        // A blank or missing stored phone name falls back to `deviceName`, which is
        // `PhoneNames.of` unless the constructor is given another function.
        val phoneOf: (String) -> String = { id -> phone[id]?.takeIf { it.isNotBlank() } ?: deviceName(id) }
        // Insertion order is kept, so the returned list follows source order first and then each
        // source's own order.
        val out = LinkedHashMap<ClipKey, Clip>()

        // The cache generation both walks read, read once: a run list applied between them would hide a kept copy.
        val applied = dao.walk(owner)?.applied ?: 0L
        // Earlier sources win: a key already taken is not replaced by a later source.
        val all = cacheClips(dao, applied, lifecycle, alias, phoneOf) +
            planClips(dao, lifecycle, alias, phoneOf) +
            localCameraClips(lifecycle, alias, phoneOf) +
            importClips(dao, lifecycle, alias, phoneOf) +
            keptClips(dao, applied, lifecycle, alias, phoneOf)
        // Example: a key that appears both as a cached run and as a plan keeps the cached-run
        // clip, and the plan clip is dropped.
        for (clip in all) out.putIfAbsent(clip.key, clip)
        return out.values.toList()
    }

    /** Cached server runs, page by page in the cache's wall-clock order. */
    private suspend fun cacheClips(
        dao: AlbumDao,
        applied: Long,
        lifecycle: Map<ClipKey, AlbumLifecycleRow>,
        alias: (ClipKey) -> String?,
        phoneOf: (String) -> String,
    ): List<Clip> {
        val clips = ArrayList<Clip>()
        // Keyset cursor made of the last row's (undated, negWall, sessionId, runId); the query
        // resumes after this position.
        var undated = false; var negWall = Long.MIN_VALUE; var session = ""; var run = ""
        while (true) {
            val page = dao.runsAfter(owner, applied, undated, negWall, session, run, false, PAGE)
            page.forEach { row ->
                val server = AlbumCacheJson.decodeRun(row.payloadJson, row.generation).run
                val key = ClipKey(server.sessionId, server.runId)
                val life = lifecycle[key]
                // A key without a lifecycle row is still listed; only a non-ACTIVE or pending row
                // hides the run.
                if (life != null && (life.state != "ACTIVE" || life.pending)) return@forEach
                // One copy row per camera; if two rows share a camera id, the later one wins.
                val copies = dao.copiesOfRun(owner, key.sessionId, key.runId).associateBy { it.cameraId }
                val angles = server.contributions.mapNotNull { c ->
                    val copyRow = copies[c.cameraId]
                    // Only a copy marked UNAVAILABLE with reason NOT_RECORDED drops the
                    // contribution. A contribution with no copy row still gets an angle showing
                    // Copy.None.
                    if (copyRow.neverRecorded()) null else angle(c.cameraId, copyRow, phoneOf)
                }
                val title = title(dao, server, phoneOf)
                // Null for this device's own sessions or when the session owner is unknown; those
                // clips get no rider.
                val rider = SessionIds.ownerOf(key.sessionId)?.takeIf { it != owner }
                clips.add(
                    Clip(
                        key = key, title = alias(key) ?: title,
                        startedWallEpochMs = started(dao, server), recording = false,
                        hidden = false, angles = angles,
                        defaultTitle = title, riderId = rider, riderName = rider?.let(phoneOf),
                    ),
                )
            }
            // A short page is the last one. An exactly full final page costs one more query, which
            // comes back empty.
            if (page.size < PAGE) return clips
            val last = page.last()
            // Advance the cursor to the last row so the next query starts after it.
            undated = last.undated; negWall = last.negWall; session = last.sessionId; run = last.runId
        }
    }

    /** Valid journal records of runs whose rider is another device. */
    private suspend fun localCameraClips(
        lifecycle: Map<ClipKey, AlbumLifecycleRow>,
        alias: (ClipKey) -> String?,
        phoneOf: (String) -> String,
    ): List<Clip> {
        val clips = ArrayList<Clip>()
        val journal = db.cameraJournalDao()
        for (row in journal.allIntervals(owner)) {
            // Rows that fail to decode or that do not match their own columns are skipped.
            val execution = execution(row) ?: continue
            val live = execution.status == IntervalStatus.ACCEPTED
            // An ACCEPTED interval is listed as recording even with no segments; any other status
            // needs at least one segment.
            if (!live && execution.segments.isEmpty()) continue
            val key = ClipKey(row.sessionId, row.runId)
            val life = lifecycle[key]
            if (life != null && (life.state != "ACTIVE" || life.pending)) continue
            val rider = execution.plan.riderDeviceId
            // Intervals ridden by this device are left out here, so this source lists only runs
            // ridden by another device.
            if (rider == owner) continue
            val name = alias(key) ?: CAMERA_RECORDING
            // A missing own copy gives an angle with Copy.None.
            val ownCopy = db.albumDao().copy(owner, row.sessionId, row.runId, owner)
            clips.add(Clip(
                key = key, title = name,
                startedWallEpochMs = execution.plan.created.wallEpochMs, recording = live,
                hidden = false, angles = listOf(angle(owner, ownCopy, phoneOf)),
                defaultTitle = CAMERA_RECORDING,
                riderId = rider, riderName = phoneOf(rider),
            ))
        }
        return clips
    }

    /** On-device plans, page by page. */
    private suspend fun planClips(
        dao: AlbumDao,
        lifecycle: Map<ClipKey, AlbumLifecycleRow>,
        alias: (ClipKey) -> String?,
        phoneOf: (String) -> String,
    ): List<Clip> {
        val clips = ArrayList<Clip>()
        var undated = false; var negWall = Long.MIN_VALUE; var session = ""; var run = ""
        while (true) {
            // Same keyset paging as the cache walk, over the on-device plan index.
            val page = dao.planIndexAfter(owner, undated, negWall, session, run, false, null, PAGE)
            page.forEach { row ->
                val key = ClipKey(row.sessionId, row.runId)
                val life = lifecycle[key]
                if (life != null && (life.state != "ACTIVE" || life.pending)) return@forEach
                val title = "Run #${row.ordinal}"
                clips.add(
                    Clip(
                        key = key, title = alias(key) ?: title,
                        startedWallEpochMs = if (row.undated) null else -row.negWall, recording = false,
                        hidden = false,
                        angles = dao.copiesOfRun(owner, row.sessionId, row.runId)
                            .sortedBy { it.cameraId }.map { angle(it.cameraId, it, phoneOf) },
                        defaultTitle = title,
                    ),
                )
            }
            if (page.size < PAGE) return clips
            val last = page.last()
            undated = last.undated; negWall = last.negWall; session = last.sessionId; run = last.runId
        }
    }

    /** OFFLINE copies with no lifecycle row, cached run, on-device plan or journal record. */
    private suspend fun keptClips(
        dao: AlbumDao,
        astate: Long,
        lifecycle: Map<ClipKey, AlbumLifecycleRow>,
        alias: (ClipKey) -> String?,
        phoneOf: (String) -> String,
    ): List<Clip> {
        val clips = ArrayList<Clip>()
        var kSession = ""; var kRun = ""
        while (true) {
            val page = dao.offlineRunsAfter(owner, kSession, kRun, PAGE)
            page.forEach { row ->
                val key = ClipKey(row.sessionId, row.runId)
                // Any lifecycle row, whatever its state, means the run is already covered or
                // deliberately hidden.
                if (lifecycle.containsKey(key)) return@forEach
                if (dao.run(owner, astate, row.sessionId, row.runId) != null) return@forEach
                if (dao.planIndex(owner, row.sessionId, row.runId) != null) return@forEach
                // Only the existence of a journal row is checked here, not whether `execution`
                // would accept it.
                if (db.cameraJournalDao().interval(owner, row.sessionId, row.runId) != null) return@forEach
                val localOffline = dao.copiesOfRun(owner, row.sessionId, row.runId)
                    .filter { it.state == "OFFLINE" }
                // A key whose copies are none OFFLINE yields no clip.
                if (localOffline.isEmpty()) return@forEach
                // Kept clips have no plan ordinal or import title, so only the rider name or plain
                // "Run" can be used.
                val title = keptTitle(row.sessionId, phoneOf)
                // rider is null for this device's own sessions or an unknown owner; those kept
                // clips get no rider.
                val rider = SessionIds.ownerOf(key.sessionId)?.takeIf { it != owner }
                clips.add(Clip(
                    key = key, title = alias(key) ?: title, startedWallEpochMs = null,
                    recording = false, hidden = false,
                    angles = localOffline.sortedBy { it.cameraId }
                        .map { angle(it.cameraId, it, phoneOf) },
                    defaultTitle = title, riderId = rider,
                    riderName = rider?.let(phoneOf),
                ))
            }
            if (page.size < PAGE) return clips
            // Two-field cursor (sessionId, runId); the next page starts after the last pair.
            kSession = page.last().sessionId; kRun = page.last().runId
        }
    }

    /** Import jobs; unfinished ones carry their progress. */
    private suspend fun importClips(
        dao: AlbumDao,
        lifecycle: Map<ClipKey, AlbumLifecycleRow>,
        alias: (ClipKey) -> String?,
        phoneOf: (String) -> String,
    ): List<Clip> {
        val clips = ArrayList<Clip>()
        val importDao = db.importDao()
        for (job in importDao.jobs(owner)) {
            // Jobs waiting for deletion are never listed, whatever their lifecycle.
            if (job.status == ImportJobStatus.DELETE_PENDING.key) continue
            val key = ClipKey(job.sessionId, job.runId)
            val life = lifecycle[key]
            // Only EXPIRED and PURGED drop an import. TRASH or pending rows are still listed with
            // hidden set, and a missing lifecycle row is kept (null is not in the set).
            if (life?.state in setOf("EXPIRED", "PURGED")) continue
            val title = job.defaultTitle.ifBlank { "Imported video" }
            // A finished import has `importing` set to null; any other stage carries an
            // ImportProgress.
            val done = ImportStage.ofKey(job.stage) == ImportStage.DONE
            clips.add(
                Clip(
                    key = key, title = alias(key) ?: title,
                    startedWallEpochMs = job.takenAtMs.takeIf { it > 0L }, recording = false,
                    hidden = life?.state == "TRASH" || (life?.pending ?: false),
                    deletedAtMs = life?.deletedAtMs,
                    angles = listOf(angle(owner, dao.copy(owner, job.sessionId, job.runId, owner), phoneOf)),
                    defaultTitle = title, fileImport = true,
                    importing = if (done) null else ImportProgress(
                        importId = job.id, stage = ImportStage.ofKey(job.stage)
                            ?: ImportStage.PREPARING,
                        status = when {
                            // A recorded failure takes precedence over PAUSED, so a paused job
                            // with a failure reads as FAILED.
                            job.failure != null -> ImportJobStatus.FAILED
                            job.status == ImportJobStatus.PAUSED.key -> ImportJobStatus.PAUSED
                            else -> ImportJobStatus.ACTIVE
                        },
                        percent = job.percent, doneAssets = if (job.stage in INCOUNTED_STAGES)
                            job.percent.coerceIn(0, job.totalAssets) else 0,
                        totalAssets = job.totalAssets, failure = job.failure,
                        folderId = job.folderId,
                        durationUs = job.durationUs ?: ImportStored.probe(job.probeJson)?.durationUs,
                        sourceSizeBytes = job.sourceSizeBytes,
                        outputBytes = job.outputBytes ?: 0L,
                        attempt = job.attempt,
                    ),
                ),
            )
        }
        return clips
    }

    /** Own plan ordinal first, then an import's default title, then the other wearer's name. */
    private suspend fun title(dao: AlbumDao, run: ServerRun, phoneOf: (String) -> String): String {
        // Example: a run this device planned as ordinal 4 is titled "Run #4" even if it was
        // imported.
        dao.planIndex(owner, run.sessionId, run.runId)?.let { return "Run #${it.ordinal}" }
        // An import with a null default title falls through to the rider and then to "Run".
        if (run.origin == RunOrigin.IMPORT) run.defaultTitle?.let { return it }
        val rider = SessionIds.ownerOf(run.sessionId)?.takeIf { it != owner }
        if (rider != null) return "From " + phoneOf(rider)
        return "Run"
    }

    /**
     * Same rider and "Run" fallback as `title`, without the plan and import steps that kept clips
     * cannot use.
     */
    private fun keptTitle(sessionId: String, phoneOf: (String) -> String): String {
        val rider = SessionIds.ownerOf(sessionId)?.takeIf { it != owner }
        if (rider != null) return "From " + phoneOf(rider)
        return "Run"
    }

    /** Own dated plan first, else the creation date if the wearer vouched for it. */
    private suspend fun started(dao: AlbumDao, run: ServerRun): Long? {
        // A dated own plan wins: negWall -5000 gives 5000. An undated plan falls through to the
        // server date.
        dao.planIndex(owner, run.sessionId, run.runId)
            ?.takeIf { !it.undated }
            ?.let { return -it.negWall }
        // An unvouched creation date yields null rather than a guessed time.
        return run.createdWallEpochMs.takeIf { run.dateQuality.vouched }
    }

    /** Decodes a journal row, keeping it only when it belongs to this camera and matches the row. */
    private fun execution(row: IntervalExecutionRow): IntervalExecution? =
        runCatching { journalJson.decodeFromString(IntervalExecution.serializer(), row.payloadJson) }
            .getOrNull()
            ?.takeIf { it.cameraId == owner && owner in it.plan.targetCameraIds &&
                it.key.sessionId == row.sessionId && it.key.runId == row.runId &&
                it.revision == row.revision && it.status.name == row.status &&
                it.boundaryPending == row.boundaryPending }

    /**
     * Only UNAVAILABLE with reason NOT_RECORDED counts as never recorded; a null row, a live copy,
     * an offline copy or any other unavailable reason returns false.
     */
    private fun AlbumCopyRow?.neverRecorded(): Boolean = when {
        this != null && this.state in AlbumCopyState.LIVE -> false
        this?.state == "OFFLINE" -> false
        this != null && this.state == "UNAVAILABLE" && this.reason == "NOT_RECORDED" -> true
        else -> false
    }

    private fun angle(cameraId: String, row: AlbumCopyRow?, phoneOf: (String) -> String): ClipAngle {
        // States not matched below, such as an unknown value, show as Copy.None, the same as a
        // missing row.
        val copy = when {
            row == null -> Copy.None
            // A queued download has no parts yet and an unknown total.
            row.state == "QUEUED" -> Copy.Downloading(doneParts = 0, totalParts = null)
            row.state == "FETCHING" ->
                Copy.Downloading(doneParts = row.doneParts, totalParts = row.totalParts)
            row.state == "OFFLINE" -> Copy.Offline
            row.state == "UNAVAILABLE" -> Copy.Unavailable(why(row.reason))
            else -> Copy.None
        }
        // Duration and the partial flag are shown only for offline copies; for every other state
        // they are null or false.
        val offline = row != null && copy == Copy.Offline
        return ClipAngle(
            cameraId = cameraId,
            cameraName = phoneOf(cameraId),
            copy = copy,
            thumbnail = null,
            durationMs = if (offline && row != null) row.durationMs else null,
            partial = offline && row?.partial == true,
        )
    }

    /** Unknown reasons read as refused. */
    private fun why(name: String?): Copy.Why =
        Copy.Why.entries.firstOrNull { it.name == name } ?: Copy.Why.REFUSED

    /**
     * Shared constants: the camera-recording default title, the page size used by every paged
     * query, and the import stages whose percent counts uploaded assets.
     */
    private companion object {
        const val CAMERA_RECORDING: String = "Camera recording"
        /**
         * Rows per page in the cache, plan and offline walks; a page shorter than this ends the
         * loop.
         */
        const val PAGE: Int = 200
        /** Stages in which `percent` also counts uploaded assets. */
        val INCOUNTED_STAGES: Set<String> = setOf(
            ImportStage.ENROLLING.key, ImportStage.UPLOADING.key, ImportStage.PUBLISHING.key,
        )
    }
}
