/*
 * Keeps clip reviews for one owner: favorites, notes, actions and timed marks, stored in the
 * library database. Each edit runs in a database transaction and then calls the changed callback.
 * When a principal is signed in, favorite, note and action edits are journaled under that
 * principal. Without one, favorite and action edits are kept as unbound pending metadata rows. A
 * background projection combines the owner's review, mark and note-editor tables with the
 * principal's pending edits, and hands each snapshot to a collector.
 */
package video.pose.app.album

import androidx.room.withTransaction
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

/**
 * The live [ClipReviews], over the library database.
 */
class RoomClipReviews internal constructor(
    internal val db: PoseV2Database,
    internal val owner: String,
    parent: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val changed: () -> Unit = {},
    internal val currentPrincipal: () -> SpeechPrincipal? = { null },
    // Signals that the signed-in principal may have changed.
    private val principalChanges: Flow<Any?> = emptyFlow(),
    private val wallMs: () -> Long = { System.currentTimeMillis() },
) : ClipReviews {
    // This is a getter, so every access asks the database for the DAO again rather than caching
    // one.
    internal val dao get() = db.clipReviewDao()
    // The supervisor job is a child of the parent's Job, so cancelling the parent stops the
    // projection. A failure in a child of this scope does not cancel the parent.
    private val scope =
        CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + dispatcher)

    // These are the mutable backing state flows; callers only see the read-only views below.
    internal val _reviews = MutableStateFlow<Map<ClipKey, ClipReview>>(emptyMap())
    internal val _noteEditors = MutableStateFlow<Map<ClipKey, ClipNoteEditor>>(emptyMap())
    override val reviews: StateFlow<Map<ClipKey, ClipReview>> = _reviews
    override val noteEditors: StateFlow<Map<ClipKey, ClipNoteEditor>> =
        _noteEditors

    init {
        // The combine emits only after each of the four sources has produced a value. The
        // principal signal is started with an emission so that the pending-edit source runs once
        // before any change is signalled.
        scope.launch {
            try {
                // The principal is one of the inputs, read once at start and again on
                // every signal that it may have changed.
                @OptIn(ExperimentalCoroutinesApi::class)
                val principalSignals = principalChanges.onStart { emit(Unit) }
                // Recomputed whenever the reviews, marks or note editors of this owner change, or
                // the principal's pending edits do; those are unfolded over the published rows.
                @OptIn(ExperimentalCoroutinesApi::class)
                combine(
                    dao.reviewsChanged(owner),
                    dao.marksChanged(owner),
                    dao.noteEditorsChanged(owner),
                    principalSignals.flatMapLatest { flow { pendingRows(this) } },
                ) { rows, marks, editors, edits -> snapshot(rows, marks, editors, edits) }
                    .collect(RoomClipReviewsCollector<Unit>(this@RoomClipReviews))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope is not swallowed by the
                // catch-all below.
                throw e
            } catch (_: Exception) {
                // A failing source ends the projection quietly.
            }
        }
    }

    // With a principal, a missing review row is created with default values before the flag is
    // set. Without one, the local review row is left untouched and only a retained pending row is
    // written per key. Any other key, including a duplicate, is simply written again.
    override suspend fun setFavorite(keys: List<ClipKey>, favorite: Boolean) {
        val principal = currentPrincipal()
        if (principal != null) {
            db.withTransaction {
                for (key in keys) {
                    val local = dao.review(owner, key.sessionId, key.runId)
                        ?: ClipReviewRow(owner, key.sessionId, key.runId, favorite = false, note = "", action = "")
                    dao.putReview(local.copy(favorite = favorite))
                    db.clipMetadataDao().markDirty(owner, key, "favorite", principal = principal)
                }
            }
        } else {
            db.withTransaction {
                for (key in keys) retainUnboundScalar(key, "favorite", JsonPrimitive(favorite))
            }
        }
        changed()
    }

    override suspend fun saveNote(key: ClipKey, note: String) {
        val principal = currentPrincipal()
        if (principal != null) {
            // The note is journaled as a pending change of the principal; an earlier
            // pending change is first set aside under a fresh owner.
            db.withTransaction {
                // The principal is checked again inside the transaction. If it changed since it
                // was read, the check throws and the whole transaction rolls back.
                check(currentPrincipal() == principal)
                val metadata = db.clipMetadataDao()
                val journalOwner = pendingMetadataOwner(owner, principal)
                val held = metadata.sync(journalOwner, key.sessionId, key.runId, "note")
                if (held != null) {
                    // An earlier pending note is copied to a fresh owner built with a random UUID,
                    // so the put below does not lose it.
                    metadata.put(held.copy(owner = journalOwner + "" + UUID.randomUUID()))
                }
                // The new journal row takes the owner's confirmed seq as its base, or 0 if none
                // exists. Its rev is one past the held row's rev, or 1 if there was none.
                val base = metadata.sync(owner, key.sessionId, key.runId, "note")
                // The note is cut to MAX_NOTE characters, and an empty note becomes JsonNull. For
                // example, "" is stored as the JSON text null, while "hi" is stored as "\"hi\"".
                val value = JsonPrimitive(note.take(MAX_NOTE).ifEmpty { null })
                metadata.put(
                    ClipMetadataSyncRow(
                        journalOwner,
                        key.sessionId,
                        key.runId,
                        "note",
                        base?.seq ?: 0L,
                        true,
                        (held?.rev ?: 0L) + 1L,
                        0L,
                        retainedValueJson = value.toString(),
                        principalAccount = principal.accountId,
                        principalBindingVersion = principal.bindingVersion,
                    ),
                )
            }
        } else {
            db.withTransaction {
                // The existing favorite and action are kept; only the note is replaced.
                val current = dao.review(owner, key.sessionId, key.runId)
                val trimmed = note.take(MAX_NOTE)
                dao.putReview(
                    ClipReviewRow(
                        owner = owner,
                        sessionId = key.sessionId,
                        runId = key.runId,
                        favorite = current?.favorite ?: false,
                        note = trimmed,
                        action = current?.action.orEmpty(),
                    ),
                )
                // An empty note removes the editor record. Otherwise this owner is recorded as the
                // editor at the current wall time.
                if (trimmed.isEmpty()) {
                    dao.deleteNoteEditor(owner, key.sessionId, key.runId)
                } else {
                    dao.putNoteEditor(ClipNoteEditorRow(owner, key.sessionId, key.runId, owner, wallMs()))
                }
                db.clipMetadataDao().markDirty(owner, key, "note")
            }
        }
        changed()
    }

    override suspend fun setAction(keys: List<ClipKey>, action: String) {
        val principal = currentPrincipal()
        if (principal != null) {
            // The action is trimmed and then cut to MAX_ACTION, and an empty result becomes
            // JsonNull. For example, "  cut  " becomes "cut", and "   " clears the local action to
            // "".
            val value = JsonPrimitive(action.trim().take(MAX_ACTION).ifEmpty { null })
            db.withTransaction {
                for (key in keys) {
                    val local = dao.review(owner, key.sessionId, key.runId)
                        ?: ClipReviewRow(owner, key.sessionId, key.runId, favorite = false, note = "", action = "")
                    dao.putReview(local.copy(action = if (value is JsonNull) "" else value.content))
                    db.clipMetadataDao().markDirty(owner, key, "action", principal = principal)
                }
            }
        } else {
            db.withTransaction {
                // In this branch the action string is retained as passed in, with no trimming.
                for (key in keys) retainUnboundScalar(key, "action", JsonPrimitive(action))
            }
        }
        changed()
    }

    // Inserts a pending row under a random owner that has no seq or rev and is marked with an
    // unbound conflict error. It returns true if a confirmed row exists for the item. Otherwise it
    // returns true only if the owner's row exists, is not dirty, and has a positive seq. The
    // callers in this class ignore the result.
    internal suspend fun retainUnboundScalar(
        key: ClipKey,
        item: String,
        value: JsonElement,
    ): Boolean {
        val metadata = db.clipMetadataDao()
        val pending = ClipMetadataSyncRow(
            owner + "" + UUID.randomUUID(), key.sessionId, key.runId, item, 0L,
            false, 0L, 0L, retainedValueJson = value.toString(),
            conflictError = "unbound_legacy",
        )
        metadata.put(pending)
        if (metadata.sync(confirmedMetadataOwner(owner), key.sessionId, key.runId, item) != null) return true
        val row = metadata.sync(owner, key.sessionId, key.runId, item)
        return row != null && !row.dirty && row.seq > 0L
    }

    override suspend fun addMark(
        key: ClipKey,
        cameraId: String,
        streamId: String,
        sourcePtsUs: Long,
        text: String,
    ): String {
        // These checks throw IllegalArgumentException before any write happens, so an invalid mark
        // leaves the database unchanged.
        require(cameraId.isNotBlank()) { "a mark names the camera it belongs to" }
        require(streamId.isNotBlank()) { "a mark names the stream it belongs to" }
        require(sourcePtsUs >= 0L) { "a mark's time is in the stream, at or after its start" }
        // A fresh random id names the mark; callers use it later for saveMarkText and removeMark.
        val id = UUID.randomUUID().toString()
        db.withTransaction {
            dao.addMark(
                ClipReviewMarkRow(
                    owner, key.sessionId, key.runId, id, cameraId, streamId, sourcePtsUs,
                    text.take(MAX_MARK_TEXT),
                ),
            )
            // The mark is tracked as its own metadata item. The principal may be null here, unlike
            // in setFavorite and setAction.
            db.clipMetadataDao().markDirty(owner, key, ClipMetadataItems.markItem(id), principal = currentPrincipal())
        }
        changed()
        return id
    }

    override suspend fun saveMarkText(key: ClipKey, id: String, text: String) {
        db.withTransaction {
            // Mark text is cut to MAX_MARK_TEXT characters, the same as when a mark is added.
            dao.saveMarkText(owner, key.sessionId, key.runId, id, text.take(MAX_MARK_TEXT))
            db.clipMetadataDao().markDirty(owner, key, ClipMetadataItems.markItem(id), principal = currentPrincipal())
        }
        changed()
    }

    override suspend fun removeMark(key: ClipKey, id: String) {
        db.withTransaction {
            dao.deleteMark(owner, key.sessionId, key.runId, id)
            db.clipMetadataDao().markDirty(owner, key, ClipMetadataItems.markItem(id), principal = currentPrincipal())
        }
        changed()
    }

    override suspend fun clear(key: ClipKey) {
        // The review, marks, note editor and the run's metadata sync rows are removed together, so
        // no partial clear is left behind.
        db.withTransaction {
            dao.deleteReview(owner, key.sessionId, key.runId)
            dao.deleteMarks(owner, key.sessionId, key.runId)
            dao.deleteNoteEditor(owner, key.sessionId, key.runId)
            db.clipMetadataDao().deleteOfRun(owner, key.sessionId, key.runId)
        }
    }

    internal fun published(
        rows: List<ClipReviewRow>,
        markRows: List<ClipReviewMarkRow>,
    ): Map<ClipKey, ClipReview> {
        // If two rows share a session and run, associateBy keeps the last one.
        val byRun = rows.associateBy { ClipKey(it.sessionId, it.runId) }
        val marksByRun = markRows
            .groupBy { ClipKey(it.sessionId, it.runId) }
            .mapValues { (_, ms) ->
                ms.map { ClipReviewMark(it.id, it.cameraId, it.streamId, it.sourcePtsUs, it.text) }
            }
        // A clip with marks alone still exists as far as the album is concerned;
        // one with neither is indistinguishable from no review at all.
        return (byRun.keys + marksByRun.keys).mapNotNull { key ->
            val row = byRun[key]
            val marks = marksByRun[key].orEmpty()
            // A review is published only if it is a favorite, has a non-empty note or action, or
            // has at least one mark. A row with false, "", "" and no marks is dropped. Marks
            // without a row are published with favorite false and an empty note and action.
            if ((row?.favorite ?: false) || !row?.note.isNullOrEmpty() ||
                !row?.action.isNullOrEmpty() || marks.isNotEmpty()
            ) {
                key to ClipReview(
                    favorite = row?.favorite ?: false,
                    note = row?.note.orEmpty(),
                    action = row?.action.orEmpty(),
                    marks = marks,
                )
            } else null
        }.toMap()
    }

    companion object {
        /** Longest action kept, after trimming. */
        const val MAX_ACTION: Int = 40
        /**
         * Limits are counted in Kotlin Chars, which are UTF-16 units, because that is what take
         * uses.
         */
        const val MAX_MARK_TEXT: Int = 2_000
        const val MAX_NOTE: Int = 2_000
    }
}
