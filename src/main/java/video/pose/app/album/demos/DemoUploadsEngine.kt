package video.pose.app.album.demos

import android.net.Uri
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.album.imports.ImportIds
import video.pose.app.album.imports.ImportOrigin
import video.pose.app.album.imports.ImportPipeline
import video.pose.app.album.imports.ImportQuality
import video.pose.app.album.imports.ImportSource
import video.pose.app.album.imports.ImportStage

/**
 * Drains the local upload queue in [DemoUploadDao] into the catalogue: each row
 * spawns a local import ([ImportPipeline.reserve]), reserves a draft in
 * [DemoCatalogue] and publishes it once [DemoUploadFlow.next] says so.
 *
 * Identity fencing: the moment the captured account or authority epoch no longer
 * matches the live one, or the row was admitted under an older identity, the row
 * is shelved as [DemoUploadStatus.SUSPENDED] and NOT deleted.
 */
class DemoUploadsEngine(
    private val dao: DemoUploadDao,
    private val catalogue: DemoCatalogue,
    private val imports: ImportPipeline,
    private val owner: String,
    private val authority: () -> DemoAuthority,
    private val wallMs: () -> Long = { System.currentTimeMillis() },
    private val mutex: Mutex = Mutex(),
) {
    /** Bumped by [invalidateIdentity]; rows admitted under an older value are
     *  shelved on the next pass. */
    @Volatile private var admissionSerial = 0L

    /** demoId → admissionSerial at which the row was admitted. */
    private val admittedAt = ConcurrentHashMap<String, Long>()

    /**
     * Call on every credential and authority change. A row admitted under an
     * older serial is shelved on the next pass and waits for its owner.
     */
    @Synchronized
    fun invalidateIdentity() {
        // Rows admitted under the previous value now fail the comparison in pass() and are shelved
        // there. resume() and retry() also compare against this value to spot a bump that lands
        // while their write is out.
        admissionSerial += 1
    }

    val pending: Flow<List<DemoUploadRow>> get() = dao.pending(owner)

    suspend fun pendingNow(): List<DemoUploadRow> = dao.pending(owner).first()

    /** Drop only the local row. The remote draft, if one exists, is left alone. */
    suspend fun remove(demoId: String): Unit = mutex.withLock { dao.remove(owner, demoId) }

    /**
     * Park every owed row. Reserve- and publish-stage rows (PENDING and RESERVED)
     * are both shelved by [DemoUploadFlow.suspend].
     */
    suspend fun suspendAllOwed(): Unit = mutex.withLock {
        // Only PENDING and RESERVED rows are parked; rows in any other owed status are left as
        // they are.
        dao.owed(owner)
            .filter {
                it.uploadStatus == DemoUploadStatus.PENDING ||
                    it.uploadStatus == DemoUploadStatus.RESERVED
            }
            .forEach { dao.put(DemoUploadFlow.suspend(it, wallMs())) }
    }

    /**
     * Queue an upload of [source]. Inserts the local row as
     * [DemoUploadStatus.PENDING]; the next [pass] reserves an import and a draft
     * for it.
     */
    suspend fun enqueue(
        source: ImportSource,
        title: String,
        folderId: String,
        sourceUrl: String,
        accountId: String,
        quality: String = "compress",
        channelId: String? = null,
    ): DemoUploadRow {
        val row = DemoUploadRow(
            owner,
            DemoIds.mint(),
            DemoIds.mint(),
            ImportIds.mint(),
            title,
            folderId,
            sourceUrl,
            source.uri.toString(),
            source.displayName,
            source.sizeBytes ?: 0L,
            quality,
            accountId,
            DemoUploadStatus.PENDING.key,
            null,
            0L,
            0L,
            0L,
            null,
            channelId = channelId,
        )
        return insert(row)
    }

    /**
     * Queue a run mutation. There is no local source to import; the run is
     * stored encoded on the row and reserved through [DemoCatalogue.reserveRun].
     */
    suspend fun enqueueRun(
        run: DemoRunSource,
        title: String,
        folderId: String,
        accountId: String,
    ): DemoUploadRow {
        val row = DemoUploadRow(
            owner,
            DemoIds.mint(),
            DemoIds.mint(),
            ImportIds.mint(),
            title,
            folderId,
            null,
            "",
            null,
            0L,
            "keep",
            accountId,
            DemoUploadStatus.PENDING.key,
            null,
            0L,
            0L,
            0L,
            null,
            DemoRunSources.encode(run),
        )
        return insert(row)
    }

    private suspend fun insert(template: DemoUploadRow): DemoUploadRow = mutex.withLock {
        val now = wallMs()
        // The serial read here is the one the row is admitted under. A bump after this read makes
        // the row stale on the next pass.
        val serial = admissionSerial
        val row = template.copy(createdAtMs = now, changedAtMs = now)
        dao.insert(row)
        admittedAt[row.demoId] = serial
        row
    }

    /**
     * One pass over every owed row: shelve rows whose admission went stale or
     * whose owner departed, otherwise advance PENDING and RESERVED rows.
     */
    suspend fun pass(): DemoUploadPass = mutex.withLock {
        var moved = false
        for (row in dao.owed(owner)) {
            // Captured per row and handed down, so write() can tell whether the authority moved
            // between the catalogue call and the store.
            val captured = authority()
            val blobAdmitted = admittedAt[row.demoId]
            // admittedAt lives only in memory, so a row from an earlier process run has no entry.
            // Such a row is accepted only while no identity change has happened yet (serial 0);
            // after the first bump, any unknown row counts as stale.
            val stale = if (blobAdmitted == null) {
                // Before the first identity change, unknown rows are admitted as they are.
                if (admissionSerial == 0L) {
                    // Recording 0 here means a later invalidateIdentity() makes this row stale
                    // too.
                    admittedAt[row.demoId] = 0L
                    false
                } else {
                    true
                }
            } else {
                blobAdmitted != admissionSerial
            }
            if (stale || departed(row, captured)) {
                // A row that is already SUSPENDED is not rewritten, so shelving it again does not
                // report movement.
                if (row.uploadStatus != DemoUploadStatus.SUSPENDED) {
                    dao.put(DemoUploadFlow.suspend(row, wallMs()))
                    moved = true
                }
                continue
            }
            when (row.uploadStatus) {
                // reserve() comes before `|| moved` so it always runs, even once moved is already
                // true.
                DemoUploadStatus.PENDING -> moved = reserve(row, captured) || moved
                DemoUploadStatus.RESERVED -> moved = publish(row, captured) || moved
                else -> Unit // other statuses idle
            }
        }
        DemoUploadPass(moved)
    }

    /** suspended/refused → pending. */
    suspend fun resume(demoId: String): Unit = mutex.withLock {
        val row = dao.upload(owner, demoId) ?: return
        if (row.uploadStatus != DemoUploadStatus.SUSPENDED &&
            row.uploadStatus != DemoUploadStatus.REFUSED
        ) return
        val captured = authority()
        val seen = admissionSerial
        if (departed(row, captured)) return
        val unparked = DemoUploadFlow.resume(row, wallMs())
        // The CAS matches the status key and import id read above. A result of 0 means another
        // writer changed the row, so nothing is admitted.
        if (dao.casStatusPut(owner, demoId, row.uploadStatus.key, row.importId, unparked) == 0) return
        // Admit only if neither the authority nor the admission serial moved while
        // the write was out; otherwise park the row again.
        if (authority() == captured && seen == admissionSerial) {
            admittedAt[demoId] = seen
        } else {
            // The row was already written as pending. Parking it again keeps it from being
            // reserved under an identity it was not admitted for.
            casSuspend(unparked)
        }
    }

    /** pending/reserved → suspended (parked). */
    suspend fun suspend(demoId: String): Unit = mutex.withLock {
        val row = dao.upload(owner, demoId) ?: return
        if (row.uploadStatus != DemoUploadStatus.PENDING &&
            row.uploadStatus != DemoUploadStatus.RESERVED
        ) return
        // This is a plain put with no CAS, so it overwrites whatever the row holds now.
        dao.put(DemoUploadFlow.suspend(row, wallMs()))
    }

    /** refused → pending. */
    suspend fun retry(demoId: String): Unit = mutex.withLock {
        val row = dao.upload(owner, demoId) ?: return
        if (row.uploadStatus != DemoUploadStatus.REFUSED) return
        val captured = authority()
        val seen = admissionSerial
        if (departed(row, captured)) return
        val retry = DemoUploadFlow.retry(row, wallMs())
        if (dao.casStatusPut(owner, demoId, row.uploadStatus.key, row.importId, retry) == 0) return
        // Same fence as `resume` — see the note there.
        if (authority() == captured && seen == admissionSerial) {
            admittedAt[demoId] = seen
        } else {
            casSuspend(retry)
        }
    }

    // ---- the grant ----

    /**
     * PENDING → RESERVED.
     *  - Spawns the local import (none for a run) and re-fences the row.
     *  - Asks the catalogue for a draft and writes an Ok or Refused outcome; any
     *    other answer leaves the row as it is.
     */
    private suspend fun reserve(row: DemoUploadRow, captured: DemoAuthority): Boolean {
        val run = row.runSourceJson?.let(DemoRunSources::decode)
        // The local import is reserved before the fence check, so it exists even if the row is
        // then parked. A run has no import.
        if (run == null) imports.reserve(
            requestId = row.requestId,
            importId = row.importId,
            source = row.source(),
            quality = ImportQuality.ofKey(row.quality) ?: ImportQuality.COMPRESS,
            origin = ImportOrigin.Library,
            channel = row.channelId,
        )
        // A null fence means the row was changed elsewhere or has just been parked. Either way it
        // is reported as moved.
        val live = fence(row, captured) ?: return true
        val answer = if (run == null) catalogue.reserve(
            authority = captured,
            id = live.demoId,
            requestId = live.requestId,
            importId = live.importId,
            expectedAccountId = live.accountId,
            title = live.title,
            folderId = live.folderId,
            sourceUrl = live.sourceUrl,
        ) else catalogue.reserveRun(
            authority = captured,
            id = live.demoId,
            requestId = live.requestId,
            run = run,
            expectedAccountId = live.accountId,
            title = live.title,
            folderId = live.folderId,
        )
        return when (answer) {
            is DemoAnswer.Ok -> write(
                live, captured, DemoUploadFlow.reserved(
                    live, answer.value.version, wallMs(),
                ),
            )
            is DemoAnswer.Refused -> write(
                live, captured, DemoUploadFlow.refused(live, answer.code, wallMs()),
            )
            else -> false
        }
    }

    /** RESERVED → PUBLISHED once [DemoUploadFlow.next] says so; restarts the
     *  import when it asks for that instead. */
    private suspend fun publish(row: DemoUploadRow, captured: DemoAuthority): Boolean {
        val run = row.runSourceJson != null
        // The import status is read before the fence, so the fence checks ownership after this
        // external call.
        val phase = if (run) null else imports.status(row.importId)
        val live = fence(row, captured) ?: return true
        // A pushed run has no local import, so it goes straight to publish.
        val step = if (run) {
            DemoUploadStep.Publish
        } else {
            // With no import status, both flags are false.
            DemoUploadFlow.next(live, phase?.stage == ImportStage.DONE, phase?.published == true)
        }
        if (step == DemoUploadStep.StartImport) {
            // The import is restarted but the row is not written; it stays RESERVED until a later
            // pass publishes it.
            imports.resume(live.importId)
            return true
        }
        if (step == DemoUploadStep.Publish) {
            return when (val answer = catalogue.publish(captured, live.demoId)) {
                is DemoAnswer.Ok -> write(
                    live, captured, DemoUploadFlow.published(
                        live, answer.value.version, wallMs(),
                    ),
                )
                is DemoAnswer.Refused -> write(
                    live, captured, DemoUploadFlow.refused(live, answer.code, wallMs()),
                )
                else -> false
            }
        }
        return false // nothing to do yet
    }

    // ---- identity fencing ----

    /** The row's account no longer matches the captured one (an empty
     *  [DemoUploadRow.accountId] never departs this way), or the
     *  [DemoAuthority.epoch] moved since capture. */
    private fun departed(row: DemoUploadRow, captured: DemoAuthority): Boolean {
        // An empty accountId skips the account check, leaving only the epoch check.
        if (row.accountId.isNotEmpty() && captured.account != row.accountId) return true
        // This compares the captured epoch with a fresh read, so a change after capture counts as
        // departed.
        return captured.epoch != authority().epoch
    }

    /** Re-read the row and confirm it is unchanged and still owned under
     *  [captured]. A departed row is parked if it is still PENDING/RESERVED, and
     *  null is returned. */
    private suspend fun fence(row: DemoUploadRow, captured: DemoAuthority): DemoUploadRow? {
        val live = dao.upload(owner, row.demoId) ?: return null
        // A differing status or import id means another writer moved the row. It is left as it is,
        // not parked.
        if (live.uploadStatus != row.uploadStatus || live.importId != row.importId) return null
        if (!departed(live, captured)) return live
        if (live.uploadStatus == DemoUploadStatus.PENDING ||
            live.uploadStatus == DemoUploadStatus.RESERVED
        ) {
            // If this CAS finds the row changed, it leaves the row untouched.
            dao.casStatusPut(
                owner, live.demoId, live.uploadStatus.key, live.importId,
                DemoUploadFlow.suspend(live, wallMs()),
            )
        }
        return null
    }

    /** Land [next] in place of [row] with a CAS on its status and import id. If the
     *  authority changed before the write, [row] is parked instead; if it changed
     *  while the write was out, [next] is parked. */
    private suspend fun write(
        row: DemoUploadRow,
        captured: DemoAuthority,
        next: DemoUploadRow,
    ): Boolean {
        // The authority already moved, so the row as read is parked and next is never stored.
        if (authority() != captured) {
            casSuspend(expected = row)
            return false
        }
        // A result of 0 means the row changed since it was read. Nothing is written and no
        // movement is reported.
        if (dao.casStatusPut(owner, row.demoId, row.uploadStatus.key, row.importId, next) == 0) return false
        // The authority moved while the write was out. The row just stored is parked, but the step
        // still counts as moved.
        if (authority() != captured) {
            casSuspend(expected = next)
        }
        return true
    }

    /** Park [expected] iff it is still PENDING/RESERVED, via a CAS on its status and
     *  import id so a row changed in the meantime is left untouched. */
    private suspend fun casSuspend(expected: DemoUploadRow) {
        if (expected.uploadStatus != DemoUploadStatus.PENDING &&
            expected.uploadStatus != DemoUploadStatus.RESERVED
        ) return
        dao.casStatusPut(
            owner, expected.demoId, expected.uploadStatus.key, expected.importId,
            DemoUploadFlow.suspend(expected, wallMs()),
        )
    }

    private fun DemoUploadRow.source(): ImportSource =
        ImportSource(Uri.parse(sourceUri), sourceName, sourceSizeBytes)
}
