/*
 * Keeps a per-video hidden flag as rows in the clip metadata table, split into confirmed rows,
 * per-principal pending rows and archive rows whose owner name carries a random UUID. Readers
 * watch confirmed values through hiddenFlow, or through shownHiddenFlow, which lays the current
 * principal's dirty pending edits over them. Writes go through journalScalar inside a Room
 * transaction. It checks the principal before and after writing, moves any earlier pending row
 * aside and stores a new dirty pending row. The changed callback runs only after a write's
 * transaction has returned, and bootstrapLegacyHidden archives a legacy value before deciding
 * whether to queue it.
 */
package video.pose.app.album

import androidx.room.withTransaction
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal
import java.util.UUID

/**
 * currentPrincipal is called again on every read and write, so a principal switch applies from the
 * next call on; changed defaults to doing nothing.
 */
class SharedVideoOperations internal constructor(
    private val db: PoseV2Database,
    private val owner: String,
    private val currentPrincipal: () -> SpeechPrincipal?,
    private val changed: () -> Unit = {}
) {
    // A getter, so db.clipMetadataDao() is fetched on each use.
    private val dao get() = db.clipMetadataDao()

    // distinctUntilChanged stops a new emission when a row change leaves the decoded map the same.
    val hiddenFlow: Flow<Map<ClipKey, Boolean>> =
        dao.observeRows(confirmedMetadataOwner(owner))
            .map { rows ->
                rows.filter { it.item == "hidden" }.mapNotNull {
                    // A row with no stored value, or one that fails to parse or decode, is
                    // dropped, so that video is missing from the map rather than mapped to false.
                    val value = it.retainedValueJson ?: return@mapNotNull null
                    val parsed = runCatching {
                        ClipMetadataItems.decodeHidden(Json.parseToJsonElement(value))
                    }.getOrNull() ?: return@mapNotNull null
                    ClipKey(it.sessionId, it.runId) to parsed
                }.toMap()
            }
            .distinctUntilChanged()

    // Confirmed values overlaid with the current principal's dirty pending values.
    @OptIn(ExperimentalCoroutinesApi::class)
    fun shownHiddenFlow(principalChanges: Flow<*> = emptyFlow<Unit>()): Flow<Map<ClipKey, Boolean>> = combine(
        hiddenFlow,
        principalChanges.onStart { emit(Unit) }.flatMapLatest {
            // onStart makes the pending side subscribe at once. Each principalChanges emission
            // reads the principal again, and flatMapLatest drops the old subscription; with no
            // principal an empty list still lets combine emit the confirmed values.
            currentPrincipal()?.let { dao.observeRows(pendingMetadataOwner(owner, it)) } ?: flowOf(emptyList())
        }
    ) { confirmed, pending ->
        val principal = currentPrincipal()
        val values = confirmed.toMutableMap()
        // Rows are kept only when account and binding version match the principal read now, so
        // rows from a subscription opened for an earlier principal are ignored.
        pending.filter {
            it.item == "hidden" && it.dirty &&
                it.principalAccount == principal?.accountId &&
                it.principalBindingVersion == principal?.bindingVersion
        }.forEach { row ->
            val value = row.retainedValueJson?.let { text ->
                runCatching { ClipMetadataItems.decodeHidden(Json.parseToJsonElement(text)) }.getOrNull()
            } ?: return@forEach
            // The pending value wins: confirmed false plus a dirty pending true shows true.
            values[ClipKey(row.sessionId, row.runId)] = value
        }
        values
    }.distinctUntilChanged()

    // Reads only the confirmed row; null means no row, no value or an undecodable value, and
    // pending edits are not consulted.
    suspend fun hidden(key: ClipKey): Boolean? =
        dao.sync(confirmedMetadataOwner(owner), key.sessionId, key.runId, "hidden")
            ?.retainedValueJson
            ?.let { runCatching { ClipMetadataItems.decodeHidden(Json.parseToJsonElement(it)) }.getOrNull() }

    suspend fun setHidden(key: ClipKey, hidden: Boolean, expectedPrincipal: SpeechPrincipal) {
        // If journalScalar throws, the transaction rolls back, the exception propagates and
        // changed is not called.
        db.withTransaction {
            journalScalar(db, owner, key, "hidden", JsonPrimitive(hidden), expectedPrincipal, currentPrincipal)
        }
        changed()
    }

    suspend fun archiveSource(
        key: ClipKey?,
        rawSource: JsonElement,
        reason: String = "retained_local_source",
        sourcePrincipal: SpeechPrincipal? = null
    ): String {
        // Unique per call, so archives never overwrite one another.
        val archive = owner + "" + UUID.randomUUID()
        // Stored clean with seq 0, with the reason kept in conflictError; a null key files it
        // under "local" and "unresolved-hidden".
        dao.put(
            ClipMetadataSyncRow(
                owner = archive,
                sessionId = key?.sessionId ?: "local",
                runId = key?.runId ?: "unresolved-hidden",
                item = "hidden",
                seq = 0L,
                dirty = false,
                rev = 0L,
                retryAtMs = 0L,
                retainedValueJson = rawSource.toString(),
                principalAccount = sourcePrincipal?.accountId,
                principalBindingVersion = sourcePrincipal?.bindingVersion,
                conflictError = reason
            )
        )
        // The caller gets the archive owner name needed to find the row again.
        return archive
    }

    data class LegacyHiddenResult(val status: Status, val current: Boolean? = null, val reason: String? = null) {
        enum class Status { QUEUED, EXISTING, RETAINED }
    }

    suspend fun bootstrapLegacyHidden(
        key: ClipKey,
        rawSource: JsonElement,
        expectedPrincipal: SpeechPrincipal?,
        resolvedReadable: Boolean
    ): LegacyHiddenResult {
        // Set inside the transaction so that changed fires only when a pending row was actually
        // written, and only after the commit.
        var queued = false
        val result = db.withTransaction {
            // Archived first on every path, so RETAINED results still keep the raw source; a later
            // exception rolls this back too.
            archiveSource(key, rawSource, "legacy_source_retained")
            if (!resolvedReadable) {
                return@withTransaction LegacyHiddenResult(
                    LegacyHiddenResult.Status.RETAINED,
                    reason = "unresolved_video"
                )
            }
            if (expectedPrincipal == null) {
                return@withTransaction LegacyHiddenResult(
                    LegacyHiddenResult.Status.RETAINED,
                    reason = "principal_unavailable"
                )
            }
            // Compared by equals against a fresh read, so a switch since the caller captured the
            // principal only retains the source.
            if (currentPrincipal() != expectedPrincipal) {
                return@withTransaction LegacyHiddenResult(
                    LegacyHiddenResult.Status.RETAINED,
                    reason = "principal_changed"
                )
            }
            // Throws for a blank or "account" key, undoing the archive above.
            requireRealVideo(key)
            // A bare-owner row counts as confirmed only when it is clean and already sequenced
            // (seq > 0).
            val confirmed = dao.sync(confirmedMetadataOwner(owner), key.sessionId, key.runId, "hidden")
                ?: dao.sync(owner, key.sessionId, key.runId, "hidden")?.takeIf { !it.dirty && it.seq > 0L }
            if (confirmed != null) {
                val current = confirmed.retainedValueJson?.let {
                    runCatching { ClipMetadataItems.decodeHidden(Json.parseToJsonElement(it)) }.getOrNull()
                }
                // current can be null when the confirmed value fails to decode.
                return@withTransaction LegacyHiddenResult(LegacyHiddenResult.Status.EXISTING, current)
            }
            val pending = dao.sync(pendingMetadataOwner(owner, expectedPrincipal), key.sessionId, key.runId, "hidden")
            // Any pending row, dirty or not, blocks the bootstrap so an existing edit is not
            // replaced.
            if (pending != null) {
                return@withTransaction LegacyHiddenResult(
                    LegacyHiddenResult.Status.RETAINED,
                    reason = "pending_exists"
                )
            }
            // The legacy value is always queued as true, marked as a bootstrap write.
            journalScalar(db, owner, key, "hidden", JsonPrimitive(true), expectedPrincipal, currentPrincipal, true)
            queued = true
            LegacyHiddenResult(LegacyHiddenResult.Status.QUEUED)
        }
        if (queued) changed()
        return result
    }

    companion object {
        /**
         * Rejects blank ids and the "account" session.
         */
        private fun requireRealVideo(key: ClipKey) {
            require(key.sessionId.isNotBlank() && key.runId.isNotBlank() && key.sessionId != "account") {
                "a shared scalar requires a real video"
            }
        }

        /**
         * Both callers run this inside db.withTransaction, so a failing check rolls back every put
         * it made.
         */
        internal suspend fun journalScalar(
            db: PoseV2Database,
            owner: String,
            key: ClipKey,
            item: String,
            value: JsonElement,
            expectedPrincipal: SpeechPrincipal,
            currentPrincipal: () -> SpeechPrincipal?,
            bootstrap: Boolean = false
        ) {
            requireRealVideo(key)
            // Only items accepted by isSharedScalar may be journalled.
            require(ClipMetadataItems.isSharedScalar(item)) { "scalar" }
            // The principal must belong to this device (deviceId equals owner), have a non-blank
            // account and a binding version of at least 1.
            require(
                expectedPrincipal.deviceId == owner &&
                    expectedPrincipal.accountId.isNotBlank() &&
                    expectedPrincipal.bindingVersion > 0L
            )
            check(currentPrincipal() == expectedPrincipal) { "video operation principal changed" }
            val dao = db.clipMetadataDao()
            val pendingOwner = pendingMetadataOwner(owner, expectedPrincipal)
            val old = dao.sync(pendingOwner, key.sessionId, key.runId, item)
            // Keep the superseded pending row under a unique archive name.
            old?.let {
                // The superseded row is copied under a fresh unique owner, so its value survives
                // once the new pending row is written under pendingOwner.
                dao.put(it.copy(owner = pendingOwner + "" + java.util.UUID.randomUUID()))
            }
            // Fall back to a clean, already-sequenced row stored under the bare owner.
            val confirmed = dao.sync(confirmedMetadataOwner(owner), key.sessionId, key.runId, item)
                ?: dao.sync(owner, key.sessionId, key.runId, item)?.takeIf { !it.dirty && it.seq > 0L }
            // rev counts edits, so with an old rev of 2 the new row gets 3, and with no old row it
            // gets 1. seq is taken from the confirmed row, or 0 when none exists.
            dao.put(
                ClipMetadataSyncRow(
                    owner = pendingOwner,
                    sessionId = key.sessionId,
                    runId = key.runId,
                    item = item,
                    seq = confirmed?.seq ?: 0L,
                    dirty = true,
                    rev = (old?.rev ?: 0L) + 1L,
                    retryAtMs = 0L,
                    bootstrap = bootstrap,
                    retainedValueJson = value.toString(),
                    principalAccount = expectedPrincipal.accountId,
                    principalBindingVersion = expectedPrincipal.bindingVersion
                )
            )
            // Checked again after the writes, so a principal switch during them throws and the
            // transaction discards the new rows.
            check(currentPrincipal() == expectedPrincipal) { "video operation principal changed" }
        }
    }
}
