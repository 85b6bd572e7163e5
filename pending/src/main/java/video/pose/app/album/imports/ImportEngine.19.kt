package video.pose.app.album.imports

import androidx.room.withTransaction
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import video.pose.app.album.ClipKey
import video.pose.app.interval.PoseV2Database
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t
import video.pose.core.album.ServerDateQuality
import video.pose.core.interval.SessionIds
import video.pose.core.util.toHex

internal class ImportEngine(
    /** Owner the jobs are scoped to. */
    val owner: String,
    private val db: PoseV2Database,
    private val cameraBusy: () -> Boolean,
    private val dispatcher: CoroutineDispatcher,
    val wallMs: () -> Long,
    private val changed: () -> Unit,
    /** Random bytes for the ids minted by [mint]. */
    private val nonce: () -> ByteArray,
    /** Set when the encoder lease is quarantined; conversions then wait for an
     * app restart. */
    private val quarantine: StateFlow<Boolean>,
) : ImportPipeline, ImportServiceHost {
    /** Scope the progress writes are launched in. */
    private val scope: CoroutineScope =
        video.pose.app.engine
            .HostScopes
            .import
    /** Job ids with a pending stop request; checked by [stopCheck]. */
    private val stopRequested = ConcurrentHashMap.newKeySet<String>()
    /** The quarantine-conversions log line trips once. */
    private val quarantineLogged = AtomicBoolean(false)
    /** Last percent written per (job, attempt, stage) write key, for the
     * [PROGRESS_STEP]-point progress throttle. */
    private val progressWritten = ConcurrentHashMap<String, Int>()

    // ── Mutation helpers ────────────────────────────────────────────────────

    /** In one transaction: reload the owner's live row, give up if it is gone,
     * belongs to another attempt or is no longer active, else write [edit]'s
     * result stamped with the wall clock and notify [changed]. */
    private suspend fun fenced(
        job: ImportJobRow,
        attempt: Int,
        edit: (ImportJobRow) -> ImportJobRow,
    ): Boolean =
        db.withTransaction {
            // The row is reloaded inside the transaction. A writer holding an older attempt, or a
            // job that is paused or pending delete, gets false and changes nothing.
            val live = dao.job(owner, job.id) ?: return@withTransaction false
            if (live.attempt != attempt || live.status != ImportJobStatus.ACTIVE.key) {
                return@withTransaction false
            }
            // The wall-clock stamp replaces any updatedAtMs that edit set.
            dao.put(edit(live).copy(updatedAtMs = wallMs()))
            // Notified only on the path that wrote a row.
            changed()
            true
        }

    /** Stop predicate: true while the camera is busy, a stop was requested for
     * [jobId], or [stage] is no longer active. */
    private fun stopCheck(
        jobId: String,
        stage: Job,
    ): () -> Boolean =
        {
            cameraBusy() || jobId in stopRequested || !stage.isActive
        }

    /** Throttled progress write: per (job, attempt, stage) key, only a step of
     * at least [PROGRESS_STEP] points or the 99 cap is written. */
    private fun progress(
        jobId: String,
        attempt: Int,
        p: Int,
        stage: ImportStage = ImportStage.TRANSCODING,
    ) {
        val tick = p.coerceIn(0, 99)
        // Attempt and stage are part of the key, so a retry or a new stage starts without a
        // previous baseline and its first tick is written.
        val writeKey = "$jobId/$attempt/${stage.key}"
        val last = progressWritten[writeKey]
        // Skips a write unless it moves at least PROGRESS_STEP points past the last written value
        // or reaches the 99 cap; the first tick for a key is always written. With the last write
        // at 40, a tick of 41 is skipped and 42 is written. A tick below the last written value is
        // also skipped unless it is 99.
        if (last != null && tick - last < PROGRESS_STEP && tick < 99) return
        // Recorded before the launched write runs, so a quick next tick is throttled against this
        // value even while the write is still pending.
        progressWritten[writeKey] = tick
        scope.launch(dispatcher) {
            writeProgress(jobId, attempt, stage, tick)
        }
    }

    /** Receipt count persisted for [streamId]. */
    suspend fun receiptCount(streamId: String): Int = dao.importReceiptCount(streamId).toInt()

    // ── Packed import ───────────────────────────────────────────────────────

    private fun inventoryOf(job: ImportJobRow): ImportInventory? =
        job.inventoryJson?.let { ImportInventory.decode(it) }

    /** Rebuilds the packed import from the row's persisted inventory, or null
     * without one. */
    private fun packedOf(job: ImportJobRow): ImportPacked? =
        inventoryOf(job)?.let { inv ->
            ImportPacked(
                inv.streamDescriptor(),
                inv.trackDescriptors(),
                inv.sealedAssets(),
                inv.durationUs,
                inv.sealedElapsedMs,
            )
        }

    // ── Status ──────────────────────────────────────────────────────────────

    /** Projects a job row and its receipt count into an [ImportStatus]. */
    fun statusOf(
        row: ImportJobRow,
        receipts: Int,
    ): ImportStatus {
        // An unknown stage key is shown as PREPARING.
        val stage = ImportStage.ofKey(row.stage) ?: ImportStage.PREPARING
        // Stages before REGISTERING are conversion work; a quarantined encoder
        // lease holds them until the app restarts.
        val quarantined =
            quarantine.value &&
                row.status != ImportJobStatus.DELETE_PENDING.key &&
                stage < ImportStage.REGISTERING
        // compareAndSet makes the log line trip once per engine, even when several threads project
        // quarantined rows at once.
        if (quarantined && quarantineLogged.compareAndSet(false, true)) {
            log("conversions need an app restart: encoder lease quarantined")
        }
        // importedAssets never exceeds totalAssets, and an empty sourceUri is reported as null.
        // outputBytesEstimate falls back to the plan estimate, then to 0.
        return ImportStatus(
            row.id,
            runId = ClipKey(row.sessionId, row.runId),
            owner = row.owner,
            importId = row.id,
            origin =
                ImportOrigin.ofKey(row.origin),
            stage = stage,
            percent =
                row.percent.takeIf {
                    // Percent only shows for the conversion stages, and only
                    // strictly between 0 and 100.
                    (stage == ImportStage.TRANSCODING || stage == ImportStage.PREPARING) && it in 1..99
                },
            failure =
                row.failure,
            quarantined = quarantined,
            deferred =
                !quarantined &&
                    deferred(row),
            paused =
                row.status ==
                    ImportJobStatus.PAUSED.key,
            deleting =
                row.status ==
                    ImportJobStatus.DELETE_PENDING.key,
            cleanupDeferred = stage.ordinal > ImportStage.COPYING.ordinal,
            canceled =
                stage ==
                    ImportStage.DONE,
            defaultTitle = row.defaultTitle,
            startedAtMs = row.createdAtMs,
            durationUs =
                row.durationUs,
            importedAssets = receipts.coerceAtMost(row.totalAssets),
            totalAssets =
                row.totalAssets,
            sourceUri = row.sourceUri.takeIf { it.isNotEmpty() },
            folderId =
                row.channelId,
            collectionId =
                row.folderId,
            audioOnly = ImportStored.plan(row.planJson)?.media == ImportMedia.AUDIO,
            sourceBytes =
                row.sourceSizeBytes,
            clipDurationUs = ImportStored.probe(row.probeJson)?.durationUs,
            outputBytesEstimate =
                row.outputBytes
                    ?: (ImportStored.plan(row.planJson)?.estimateBytes ?: 0L),
            attempt =
                row.attempt,
        )
    }

    // ── Mint ────────────────────────────────────────────────────────────────

    /** Builds a fresh job row: new import, session and run ids from [nonce],
     * stage PREPARING, status ACTIVE. */
    @OptIn(ExperimentalEncodingApi::class)
    private fun mint(
        requestId: String,
        source: ImportSource,
        quality: ImportQuality,
        origin: ImportOrigin,
    ): ImportJobRow {
        // Three separate nonce draws keep the import, session and run ids independent of each
        // other.
        val requestNonce = nonce()
        val session = nonce()
        val run = nonce()
        // One reading serves as the created, updated and source-modified times, so all three are
        // equal on a fresh row.
        val now = wallMs()
        // Default title: the display name without its extension, trimmed and
        // capped at 40 chars.
        val displayTitle =
            source.displayName
                ?.substringBeforeLast('.')
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.take(40)
        // The id is URL-safe Base64 with padding trimmed. A 16-byte nonce, for example, gives 22
        // characters instead of 24. An unknown source size is stored as 0, and the modified time
        // is the import time, matching the IMPORT_TIME date quality.
        return ImportJobRow(
            owner = owner,
            id = "import-${Base64.UrlSafe.encode(requestNonce).trimEnd('=')}",
            requestId = requestId,
            sessionId = SessionIds.mint(owner, session),
            runId = "run_${toHex(run)}",
            stage = ImportStage.PREPARING.key,
            status = ImportJobStatus.ACTIVE.key,
            attempt = 0,
            qualityPresetId = quality.key,
            origin = origin.key(),
            sourceUri = source.uri.toString(),
            sourceDisplayName = source.displayName,
            sourceSizeBytes = source.sizeBytes ?: 0L,
            sourceSha256 = null,
            sourceModifiedMs = now,
            dateQuality = ServerDateQuality.IMPORT_TIME.wire,
            defaultTitle = displayTitle ?: t("Imported video", "导入的视频"),
            null,
            null,
            null,
            null,
            null,
            0,
            0,
            null,
            createdAtMs = now,
            updatedAtMs = now,
            null,
        )
    }

    /**
     * backoffMs examples: tried 0 or 1 gives 5s, 2 gives 10s, 3 gives 20s, and 7 gives 320s, which
     * is capped to 300s. The shift is capped at 10 so a large tried cannot shift past the Long
     * range.
     */
    companion object {
        /** Prompt shown when a restart is needed to continue importing. */
        val RESTART_WORDS: String
            get() =
                t(
                    "Restart the app to continue importing",
                    "需要重启应用以继续导入",
                )

        /** 5s doubled per retry after the first, capped at 5m. */
        internal fun backoffMs(tried: Int): Long = minOf(5_000L shl minOf((tried - 1).coerceAtLeast(0), 10), 300_000L)

        /** Throttle steps the written percent by this many points. */
        private const val PROGRESS_STEP = 2
    }

    /** Outcome of one pipeline step. */
    private sealed interface StepResult {
        data object NoWork : StepResult

        data object Advanced : StepResult

        data object Waiting : StepResult

        /** Retry after [waitMs] milliseconds. */
        data class Later(val waitMs: Long) : StepResult

        data object Failed : StepResult
    }
}
