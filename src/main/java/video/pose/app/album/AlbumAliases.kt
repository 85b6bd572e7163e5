/*
 * Keeps per-owner phone and run aliases in the Room database and mirrors them into read-only state
 * flows that update whenever the stored rows change or an account change is signalled. Phone rows
 * whose device ids the foreign callback reports are left out of the phone maps, and phone rows
 * with a default identity are left out of the identity map. Edits run in one database transaction
 * that writes or deletes the row and marks the matching clip metadata dirty under the current
 * principal. After a save commits, the changed callback runs; a failed save skips it.
 */
package video.pose.app.album

import androidx.room.withTransaction
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

/** Owner-scoped editable aliases for phones and runs. */
class AlbumAliases internal constructor(
    private val db: PoseV2Database,
    private val owner: String,
    parent: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val changed: () -> Unit = {},
    private val foreign: suspend () -> Set<String> = { emptySet() },
    // The signed-in principal a rename is marked dirty under, so the metadata push ships it.
    private val currentPrincipal: () -> SpeechPrincipal? = { null },
) {

    private val dao: AlbumDao
        get() = db.albumDao()

    // The SupervisorJob is a child of the parent's Job, so cancelling the parent stops this work,
    // while one failed launch does not cancel the others.
    private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + dispatcher)

    private val _phones = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _identities = MutableStateFlow<Map<String, PhoneIdentity>>(emptyMap())
    private val _runs = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _loaded = MutableStateFlow(false)
    // Only its changes matter: bumping it makes combine emit the latest rows again, so the foreign
    // set is queried again.
    private val accountTick = MutableStateFlow(0L)

    /** deviceId -> name. */
    val phones: StateFlow<Map<String, String>> = _phones
    /** deviceId -> identity; missing means the default identity. */
    val identities: StateFlow<Map<String, PhoneIdentity>> = _identities
    /** sessionId/runId -> name. */
    val runs: StateFlow<Map<String, String>> = _runs
    /** False until the first emission of the stored names, or until loading them fails. */
    val loaded: StateFlow<Boolean> = _loaded

    init {
        scope.launch {
            try {
                combine(dao.namesChanged(owner), accountTick) { rows, _ -> rows }.collect { rows ->
                    val hidden = runCatching { foreign() }.getOrDefault(emptySet())
                    // Only phones are filtered by the hidden set; run names are kept for every
                    // item.
                    val byPhone = rows.filter { it.kind == "phone" && it.itemId !in hidden }
                    _phones.value = byPhone.associate { it.itemId to it.name }
                    _identities.value = byPhone.mapNotNull { row ->
                        val identity = PhoneIdentity(row.name, row.color, row.icon)
                        // A row equal to the default identity is skipped, which matches the rule
                        // that a missing entry means default.
                        row.itemId.takeUnless { identity.isDefault }?.to(identity)
                    }.toMap()
                    _runs.value = rows.filter { it.kind == "run" }.associate { it.itemId to it.name }
                    _loaded.value = true
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of counting as a load
                // failure.
                throw e
            } catch (e: Exception) {
                // Loading still counts as finished on failure, so anything waiting on loaded is
                // not blocked; the maps keep their last values.
                _loaded.value = true
            }
        }
    }

    /** Re-evaluates the stored names, including which foreign devices are hidden. */
    fun accountChanged() { accountTick.value += 1 }

    // A blank stored name counts as no name.
    fun runName(key: ClipKey): String? = _runs.value[runId(key)]?.takeIf(String::isNotBlank)
    fun phoneName(deviceId: String): String? = _phones.value[deviceId]?.takeIf(String::isNotBlank)
    fun phoneIdentity(deviceId: String): PhoneIdentity? = _identities.value[deviceId]

    // Returns at once; the save runs later on the scope.
    fun renameRun(key: ClipKey, name: String) = write("run", runId(key), name, key)

    // Runs in the caller's coroutine, unlike the other edits. Every deleted phone is marked dirty
    // inside the transaction, so the metadata push also carries removals.
    suspend fun clearPhones() {
        db.withTransaction {
            dao.names(owner).filter { it.kind == "phone" }.forEach {
                dao.deleteName(owner, "phone", it.itemId)
                db.clipMetadataDao().markDirty(owner, ClipMetadataItems.PHONE_KEY, ClipMetadataItems.phoneItem(it.itemId), principal = currentPrincipal())
            }
        }
        changed()
    }

    fun setPhone(deviceId: String, identity: PhoneIdentity) {
        val row = AlbumNameRow(
            owner,
            "phone",
            deviceId,
            identity.name.trim().take(MAX_NAME),
            identity.color,
            identity.icon,
        )
        scope.launch {
            try {
                db.withTransaction {
                    // The trimmed name is checked, so a name of only spaces with default color and
                    // icon deletes the row.
                    if (PhoneIdentity(row.name, row.color, row.icon).isDefault) {
                        dao.deleteName(owner, "phone", deviceId)
                    } else {
                        dao.putName(row)
                    }
                    db.clipMetadataDao().markDirty(owner, ClipMetadataItems.PHONE_KEY, ClipMetadataItems.phoneItem(deviceId), principal = currentPrincipal())
                }
                changed()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed save is dropped silently.
            }
        }
    }

    private fun write(kind: String, id: String, name: String, key: ClipKey) {
        val value = name.trim().take(MAX_NAME)
        scope.launch {
            try {
                db.withTransaction {
                    // Names are trimmed and cut to MAX_NAME; "  " becomes empty and deletes the
                    // alias.
                    if (value.isEmpty()) dao.deleteName(owner, kind, id)
                    else dao.putName(AlbumNameRow(owner, kind, id, value))
                    // A run rename marks the clip's "title" item dirty, not a run-specific item.
                    db.clipMetadataDao().markDirty(owner, key, "title", principal = currentPrincipal())
                }
                changed()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed save is dropped silently.
            }
        }
    }

    companion object {
        /** Longest stored alias, after trimming. */
        const val MAX_NAME = 40

        /**
         * For sessionId "s1" and runId "r2" the key is "s1/r2".
         */
        fun runId(key: ClipKey): String = "${key.sessionId}/${key.runId}"
    }
}
