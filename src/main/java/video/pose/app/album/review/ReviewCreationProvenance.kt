/*
 * Reserves server admissions for creating review runs (recordings and imports) and records where
 * each run came from. warm() reserves an admission remotely, outside any transaction, and holds it
 * in memory under its kind and session; takeRecording/takeImport hand it out once and mark its
 * receipt id spent. firstRecording/firstImport then insert the first provenance row inside a Room
 * transaction: "reserved" when a matching admission from the same principal and channel is
 * present, otherwise "unverified". acceptImport later sends the stored assertion to the remote
 * side and saves the outcome, which importRegistration reads back. The in-memory maps share one
 * monitor, and acceptImport calls are serialized by a mutex.
 */
package video.pose.app.album.review

import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import video.pose.app.album.imports.ImportJobRow
import video.pose.app.chat.state.AccountCommitFence
import video.pose.app.interval.PoseV2Database
import video.pose.core.crypto.CanonicalJson
import video.pose.core.interval.RiderPlanRecord

internal class ReviewCreationProvenance(
    private val db: PoseV2Database,
    private val dao: ReviewCreationDao,
    private val remote: ReviewCreationRemote,
    private val currentScope: () -> ReviewChannelScope?,
    private val currentPrincipal: () -> ReviewPrincipal? = { currentScope()?.principal },
) : ReviewCreationPort {
    private data class Ready(val action: ReviewCreationAction, val admission: ReviewCreationAdmission)

    // Parked admissions keyed by slot(); warm() leaves at most one entry per kind.
    private val ready = HashMap<String, Ready>()
    // Receipt ids already handed out, so one receipt can never be taken twice; warm() stops adding
    // once this reaches 4096 entries.
    private val spent = HashSet<String>()
    private val warmEpoch = HashMap<String, Long>()
    // Monitor guarding ready, spent and warmEpoch, which warm() and take() reach from different
    // calls.
    private val memory = Any()
    private val acceptance = Mutex()

    // The channel is kept only if its principal equals the current one; otherwise the action
    // carries the principal with a null channel, so later warm() and take() calls fail.
    override fun capture(): ReviewCreationAction {
        val p = currentPrincipal()
        val scope = currentScope()?.takeIf { it.principal == p }
        return ReviewCreationAction(p, scope)
    }

    // For example slot("recording", "s1") gives "recording:s1", and slot("review_import", null)
    // gives "review_import:".
    private fun slot(kind: String, session: String?): String = "$kind:${session.orEmpty()}"

    // Returns true only when a fresh admission has been parked for this kind and session.
    suspend fun warm(kind: String, purpose: String?, sessionId: String?): Boolean {
        checkOutside()
        val action = capture()
        val scope = action.channel ?: return false
        // Each call bumps the per-kind epoch so only the latest warm() for a kind is stored.
        val epoch = synchronized(memory) { ((warmEpoch[kind] ?: 0L) + 1L).also { warmEpoch[kind] = it } }
        // The remote reserve is suspending, so the epoch was taken before it; any answer other
        // than Ok ends with false.
        val admission = (remote.reserve(scope, kind, purpose, sessionId) as? ReviewCreationAnswer.Ok)?.value
            ?: return false
        // Rejects an admission if the principal or channel changed during the request, if it
        // differs from what was asked, or if a receipt row, rider plan or import job already
        // exists for its run.
        if (capture() != action || !admission.matches(scope) || admission.kind != kind ||
            admission.purpose != purpose || sessionId != null && admission.key.sessionId != sessionId ||
            dao.receipt(admission.receiptId) != null ||
            db.riderPlanDao().plan(admission.key.sessionId, admission.key.runId) != null ||
            admission.importId?.let { db.importDao().job(admission.key.riderId, it) } != null
        ) return false
        return synchronized(memory) {
            // Example: two warm() calls for "recording" take epochs 1 and 2; if the first reserve
            // returns last, warmEpoch is 2, not 1, so its stale admission is dropped.
            if (capture() != action || warmEpoch[kind] != epoch ||
                admission.receiptId in spent || spent.size >= 4096
            ) return false
            // Clears any parked entry of the same kind, whatever its session, before storing the
            // new one.
            ready.entries.removeAll { it.value.admission.kind == kind }
            ready[slot(kind, sessionId)] = Ready(action, admission)
            true
        }
    }

    private fun take(
        action: ReviewCreationAction?,
        kind: String,
        session: String?,
        requested: String?,
    ): ReviewCreationAdmission? = synchronized(memory) {
        // Consumes a parked admission only for the exact action captured earlier and only while
        // that capture still holds.
        if (action == null || capture() != action) return null
        val scope = action.channel ?: return null
        val key = slot(kind, session)
        val entry = ready[key]
        // A null or empty requested import id skips the import id check; any other value must
        // equal the admission's importId.
        if (entry == null || entry.action != action || !entry.admission.matches(scope) ||
            entry.admission.receiptId in spent ||
            !requested.isNullOrEmpty() && entry.admission.importId != requested
        ) return null
        // Removing the entry and recording its receipt happen under the same lock, so the
        // admission is used once.
        ready.remove(key)
        spent.add(entry.admission.receiptId)
        return entry.admission
    }

    // checkNotNull cannot fail here, because take() returns null whenever action is null.
    override fun takeRecording(action: ReviewCreationAction?, sessionId: String): ReviewRecordingAllocation? =
        take(action, "recording", sessionId, null)?.let { ReviewRecordingAllocation(checkNotNull(action), it) }

    override fun takeImport(
        action: ReviewCreationAction?,
        requestedImportId: String?,
    ): ReviewCreationAdmission? = take(action, "review_import", null, requestedImportId)

    override suspend fun firstRecording(
        record: RiderPlanRecord,
        allocation: ReviewRecordingAllocation?,
    ) {
        // Must run inside the caller's Room transaction, unlike warm() and acceptImport, which
        // refuse to.
        check(db.inTransaction())
        val p = record.plan
        // An allocation for another rider, session or run is dropped, so the row is written as
        // "unverified".
        val admission = allocation?.admission?.takeIf {
            it.key == ReviewRunKey(p.riderDeviceId, p.key.sessionId, p.key.runId)
        }
        first(
            p.riderDeviceId, p.key.sessionId, p.key.runId, "recording", null,
            allocation?.action, admission, ReviewCreationWire.recordingDigest(p),
        )
    }

    override suspend fun firstImport(
        job: ImportJobRow,
        action: ReviewCreationAction?,
        admission: ReviewCreationAdmission?,
    ) {
        check(db.inTransaction())
        // The action's principal device must own the job; otherwise this throws with the given
        // message.
        require(action?.principal?.deviceId == job.owner) { "creation_source_principal_unavailable" }
        val expected = admission?.takeIf {
            it.key == ReviewRunKey(job.owner, job.sessionId, job.runId) && it.importId == job.id
        }
        // Without a matching admission, the digest is computed from a fixed object holding the
        // kind, the "normal-review" purpose, the run key and the import id.
        val digest = expected?.let(ReviewCreationWire::importDigest)
            ?: ReviewCreationWire.digest(buildJsonObject {
                put("kind", "review_import")
                put("purpose", "normal-review")
                put("key", ReviewCreationWire.key(ReviewRunKey(job.owner, job.sessionId, job.runId)))
                put("importId", job.id)
            })
        val inserted = first(
            job.owner, job.sessionId, job.runId, "review_import", job.id,
            action, expected, digest,
        )
        // A result of -1 is treated as no row inserted and ends in an exception.
        check(inserted != -1L) { "creation_source_guard_not_inserted" }
    }

    private suspend fun first(
        owner: String,
        session: String,
        run: String,
        kind: String,
        importId: String?,
        action: ReviewCreationAction?,
        allocated: ReviewCreationAdmission?,
        digest: String,
    ): Long {
        // The principal and channel are recorded only when the action's device equals the run
        // owner.
        val source = action?.takeIf { it.principal?.deviceId == owner }
        // Keeps the admission only if the current capture still equals the source and the
        // admission matches its channel.
        val admission = allocated?.takeIf {
            source != null && capture() == source && it.matches(source.channel ?: return@takeIf false)
        }
        // The assertion is stored only together with an admission; acceptImport and
        // recordingHeader later read it.
        val assertion = admission?.let {
            CanonicalJson.encode(ReviewCreationWire.assertion(it, digest))
        }
        return dao.insertFirst(
            ReviewCreationRow(
                owner, session, run, kind, importId,
                source?.principal?.accountId,
                source?.principal?.bindingVersion,
                source?.principal?.identityEpoch,
                source?.channel?.channelId,
                source?.channel?.generation,
                source?.channel?.selectionEpoch,
                admission?.receiptId, digest,
                assertion,
                if (admission == null) "unverified" else "reserved",
            )
        )
    }

    // Rebuilds the admission from a stored row; any missing receipt, creator or channel field
    // makes checkNotNull throw, which is turned into null.
    private fun admission(row: ReviewCreationRow): ReviewCreationAdmission? = runCatching {
        // The purpose is derived from the kind: "recording" maps to "recording", and every other
        // kind maps to "normal-review".
        val purpose = if (row.kind == "recording") "recording"
        else "normal-review"
        ReviewCreationAdmission(
            checkNotNull(row.receiptId), row.kind, purpose,
            ReviewRunKey(row.owner, row.sessionId, row.runId), row.importId,
            ReviewPrincipal(
                row.owner, checkNotNull(row.creatorAccountId),
                checkNotNull(row.creatorBindingVersion),
                checkNotNull(row.identityEpoch),
            ),
            checkNotNull(row.channelId), checkNotNull(row.generation),
        )
    }.getOrNull()

    private fun sameJob(row: ReviewCreationRow, job: ImportJobRow): Boolean =
        row.kind == "review_import" && row.owner == job.owner &&
            row.importId == job.id && row.sessionId == job.sessionId && row.runId == job.runId

    // A row with no binding version never matches, because the comparison yields null rather than
    // true.
    private fun binding(row: ReviewCreationRow, attempt: ReviewPrincipal): Boolean =
        attempt.deviceId == row.owner &&
            attempt.accountId == row.creatorAccountId &&
            row.creatorBindingVersion?.let { attempt.bindingVersion == it } == true

    // True only while the stored job still has the same session, run, attempt and status as the
    // given one.
    private suspend fun live(job: ImportJobRow): Boolean {
        val now = db.importDao().job(job.owner, job.id) ?: return false
        return now.sessionId == job.sessionId && now.runId == job.runId &&
            now.attempt == job.attempt && now.status == job.status
    }

    // Only a "reserved" row whose job is still live and whose creator binding matches the current
    // principal is sent for acceptance.
    override suspend fun acceptImport(job: ImportJobRow) {
        acceptance.withLock {
            checkOutside()
            val row = dao.row(job.owner, job.sessionId, job.runId) ?: return
            if (!sameJob(row, job) || row.status != "reserved" || !live(job)) return
            val admission = admission(row) ?: return
            val principal = currentPrincipal() ?: return
            if (!binding(row, principal)) return
            // The remote call runs with no transaction and no account monitor held, as
            // checkOutside() requires.
            val answer = remote.accept(admission, Json.parseToJsonElement(checkNotNull(row.assertionJson)).jsonObject, principal)
            // The principal or the job may have changed while the request was in flight.
            val afterPrincipal = currentPrincipal()
            if (afterPrincipal != principal || !live(job)) return
            // The checks are repeated inside the transaction, and the row must equal the one read
            // before the request, so a concurrent change makes the answer be discarded.
            db.withTransaction {
                if (currentPrincipal() != principal || !live(job)) return@withTransaction
                val now = dao.row(job.owner, job.sessionId, job.runId)
                if (now != row) return@withTransaction
                // An Ok answer is saved only if it matches the admission and digest, and a refusal
                // only for the listed codes; any other refusal code leaves the row "reserved", so
                // a later call sends it again.
                when (answer) {
                    is ReviewCreationAnswer.Ok -> if (
                        ReviewCreationHttp.matches(answer.value, admission, row.creationDigest)
                    ) dao.accepted(
                        row.owner, row.sessionId, row.runId,
                        checkNotNull(row.assertionJson),
                        CanonicalJson.encode(ReviewCreationWire.receipt(answer.value)),
                    )
                    is ReviewCreationAnswer.Refused -> if (
                        answer.code in setOf(
                            "invalid_review_creation",
                            "review_creation_denied",
                            "review_creation_unknown",
                            "review_creation_principal_changed",
                            "review_creation_retired",
                            "review_creation_conflict",
                            "channel_archived",
                        )
                    ) dao.refused(
                        row.owner, row.sessionId, row.runId,
                        checkNotNull(row.assertionJson),
                        checkNotNull(answer.code),
                    )
                    // Stale and Unknown answers leave the row as it is.
                    ReviewCreationAnswer.Stale, ReviewCreationAnswer.Unknown -> Unit
                }
            }
        }
    }

    // Anything that cannot be confirmed falls back to Pending.
    override suspend fun importRegistration(job: ImportJobRow): ReviewImportRegistration {
        val row = dao.row(job.owner, job.sessionId, job.runId) ?: return ReviewImportRegistration.Pending
        if (!sameJob(row, job)) return ReviewImportRegistration.Pending
        val attempt = currentPrincipal() ?: return ReviewImportRegistration.Pending
        if (row.creatorAccountId == null || row.creatorBindingVersion == null ||
            !binding(row, attempt)
        ) return ReviewImportRegistration.Pending
        // Unverified or refused rows still bind the import privately to the matching principal.
        if (row.status in setOf("unverified", "refused")) {
            return ReviewImportRegistration.PrivateBound(attempt)
        }
        if (row.status != "accepted" || row.receiptJson == null) {
            return ReviewImportRegistration.Pending
        }
        val admission = admission(row) ?: return ReviewImportRegistration.Pending
        // The stored receipt is wrapped with version 1 before decoding, then checked against the
        // rebuilt admission and the row's digest.
        val receipt = ReviewCreationHttp.decodeReceipt(buildJsonObject {
            put("v", 1)
            put("receipt", Json.parseToJsonElement(row.receiptJson))
        })
        return if (ReviewCreationHttp.matches(receipt, admission, row.creationDigest)) {
            ReviewImportRegistration.Shared(
                ReviewCreationWire.header(Json.parseToJsonElement(checkNotNull(row.assertionJson)).jsonObject),
                attempt,
            )
        } else {
            ReviewImportRegistration.Pending
        }
    }

    // Returns a header only for a recording row still in "reserved" status that has a stored
    // assertion.
    suspend fun recordingHeader(key: ReviewRunKey): String? =
        dao.row(key.riderId, key.sessionId, key.runId)
            ?.takeIf { it.kind == "recording" && it.status == "reserved" }
            ?.assertionJson?.let { ReviewCreationWire.header(Json.parseToJsonElement(it).jsonObject) }

    // Guards the remote calls in warm() and acceptImport: they must not run inside a Room
    // transaction or while the account commit monitor is held.
    private fun checkOutside() {
        check(!db.inTransaction()) { "creation HTTP outside Room" }
        check(!Thread.holdsLock(AccountCommitFence.monitor)) { "creation HTTP outside account monitor" }
    }
}
