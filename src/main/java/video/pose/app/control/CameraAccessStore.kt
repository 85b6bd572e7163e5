/*
 * Keeps one camera-access row per owner in the local database and pushes it to a remote endpoint
 * until the remote reports storing the same revision, mode and list. set writes a new dirty row
 * with a revision above both the local one and the newest published one, then runs the republish
 * and withdrawal callbacks and kicks the loop that start launches. The loop calls publishOnce,
 * which sends the row through access and lets apply record the answer, then sleeps until the
 * returned time, a kick, or a ten-minute cap. One mutex serializes the transactions in set and
 * apply, and apply re-reads the row because the remote call runs outside that lock.
 */
package video.pose.app.control

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.chat.CameraAccessAnswer
import video.pose.app.chat.CameraAccessWire
import video.pose.app.interval.CameraAccessMode
import video.pose.app.interval.CameraAccessRow
import video.pose.app.interval.PoseV2Database

/** Persists the owner's camera-access setting locally and publishes it until the remote copy matches. */
internal class CameraAccessStore(
    private val db: PoseV2Database,
    private val owner: String,
    private val republish: suspend () -> Unit,
    /** Called only after commit; a failure is reported as a pending withdrawal. */
    private val withdraw: suspend (String) -> Unit,
    private val access: suspend (CameraAccessWire) -> CameraAccessAnswer,
    private val clock: () -> Long = System::currentTimeMillis,
    private val report: (String) -> Unit = {},
    /** Hook between the read and the write in [apply]; no-op by default. */
    internal val betweenReadAndWrite: suspend () -> Unit = {},
) {
    // Serializes the transactions in set and apply so a reply cannot overwrite a row that set is
    // writing; the remote call itself is not made under this lock.
    private val writer = Mutex()
    // Conflated, so any number of kicks sent before the loop wakes collapse into a single wake-up.
    private val kicks = Channel<Unit>(Channel.CONFLATED)
    private var job: Job? = null

    suspend fun current(): CameraAccessRow? = db.channelDao().cameraAccess(owner)

    /** Persist the complete local assertion, then compensate strictly afterward. */
    suspend fun set(mode: CameraAccessMode, allowed: Collection<String>) {
        // SELECTED is the only mode that may carry a list of peers.
        require(mode == CameraAccessMode.SELECTED || allowed.isEmpty()) { "ALL lists nobody" }
        require(owner !in allowed && allowed.size <= MAX_ALLOWED)
        val denied = writer.withLock {
            db.withTransaction {
                val prior = db.channelDao().cameraAccess(owner)
                // The new revision is one more than the larger of the local and published
                // revisions, so local 3 and published 5 give 6, which stays above anything already
                // seen.
                val published = CameraAccessRules.newest(
                    owner,
                    CameraAccessFacts.channels(db, owner),
                )?.revision ?: 0L
                // Setting retryAtMs to 0 also clears a parked state left by an Invalid answer, so
                // a new edit is published again.
                val row = CameraAccessRow(
                    owner = owner,
                    mode = mode.name,
                    allowedJson = CameraAccessRules.encodeAllowed(allowed),
                    revision = 1 + maxOf(prior?.revision ?: 0L, published),
                    dirty = true,
                    retryAtMs = 0,
                )
                val flipped = CameraAccessFacts.flipped(db, prior, row)
                db.channelDao().upsertCameraAccess(row)
                // The withdrawal counters are bumped in the same transaction as the upsert, so the
                // row and its pending withdrawals commit together.
                flipped.forEach { db.channelDao().bumpWithdrawal(owner, it) }
                flipped
            }
        }
        // Runs outside the lock and the transaction, so slow callbacks do not hold up publication.
        afterCommit(denied)
        kick()
    }

    private suspend fun afterCommit(denied: List<String>) {
        // Failures here are only reported; the committed row stands.
        try {
            republish()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            report("event=camera-access republish failed ${e.javaClass.simpleName}")
        }
        for (peer in denied) {
            try {
                withdraw(peer)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report("event=camera-access withdrawal pending peer=$peer ${e.javaClass.simpleName}")
            }
        }
    }

    fun kick() { kicks.trySend(Unit) }

    fun start(scope: CoroutineScope) {
        // Calling start again while the loop is running does nothing.
        if (job?.isActive == true) return
        job = scope.launch {
            while (true) {
                val wakeAt = try {
                    publishOnce()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    report("event=camera-access publish failed ${e.javaClass.simpleName}")
                    // After a failure the loop waits the full cap of ten minutes unless it is
                    // kicked.
                    clock() + RETRY_MAX_MS
                }
                val timeout = if (wakeAt == null) Long.MAX_VALUE else wakeAt - clock()
                // The timeout is clamped to 0..600000 ms. A null wakeAt means a recheck after ten
                // minutes at most, and a past wakeAt gives 0, so withTimeoutOrNull returns at once
                // and the loop publishes again. For example, wakeAt = now + 30000 waits 30 s or
                // until a kick.
                withTimeoutOrNull(timeout.coerceIn(0, RETRY_MAX_MS)) { kicks.receive() }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Publishes the dirty row once; returns when to try next, or null when nothing is pending. */
    suspend fun publishOnce(): Long? {
        val row = db.channelDao().cameraAccess(owner) ?: return null
        // Long.MAX_VALUE in retryAtMs marks a row the remote refused; it stays idle until set
        // writes a new one.
        if (!row.dirty || row.retryAtMs == Long.MAX_VALUE) return null
        val now = clock()
        if (row.retryAtMs > now) return row.retryAtMs
        // A list that fails to decode is sent as empty, and sorting gives the wire message a
        // stable order.
        val allowed = CameraAccessRules.decodeAllowed(row.allowedJson)?.sorted().orEmpty()
        val wire = CameraAccessWire(row.mode, allowed, row.revision)
        return apply(row, access(wire), now)
    }

    private suspend fun apply(
        sent: CameraAccessRow,
        answer: CameraAccessAnswer,
        now: Long,
    ): Long? = writer.withLock {
        db.withTransaction {
            val current = db.channelDao().cameraAccess(owner) ?: return@withTransaction null
            // The row may have changed while access was awaited, so the answer counts for this row
            // only if the revision, mode and list all still match what was sent.
            val unchanged = current.revision == sent.revision &&
                current.mode == sent.mode &&
                current.allowedJson == sent.allowedJson
            betweenReadAndWrite()
            val dao = db.channelDao()
            when (answer) {
                is CameraAccessAnswer.Stored -> {
                    if (!unchanged) return@withTransaction now // never clear a newer local edit
                    val returned = answer.value
                    if (returned.revision == sent.revision &&
                        returned.mode == sent.mode &&
                        CameraAccessRules.encodeAllowed(returned.allowed) == sent.allowedJson
                    ) {
                        // Only an exact echo of what was sent clears dirty; a different stored
                        // value is retried after 30 s.
                        dao.upsertCameraAccess(current.copy(dirty = false, retryAtMs = 0))
                        null
                    } else {
                        (now + RETRY_MS).also {
                            dao.upsertCameraAccess(current.copy(retryAtMs = it))
                        }
                    }
                }
                is CameraAccessAnswer.Conflict -> {
                    // Conflict applies whether or not the row changed. The revision moves past the
                    // remote one, so remote 7 and local 5 give 8, and returning now republishes at
                    // once.
                    val returned = answer.current
                    dao.upsertCameraAccess(
                        current.copy(
                            revision = 1 + maxOf(returned.revision, current.revision),
                            dirty = true,
                            retryAtMs = 0,
                        ),
                    )
                    now
                }
                // A refused revision is parked and the loop goes idle; if the row changed in the
                // meantime, the newer edit is tried at once.
                CameraAccessAnswer.Invalid -> if (unchanged) {
                    dao.upsertCameraAccess(current.copy(retryAtMs = Long.MAX_VALUE))
                    report("event=camera-access publication refused revision=${sent.revision}")
                    null
                } else {
                    now
                }
                // Unavailable retries the unchanged row after RETRY_MS, 30 s.
                CameraAccessAnswer.Unavailable -> if (unchanged) {
                    (now + RETRY_MS).also {
                        dao.upsertCameraAccess(current.copy(retryAtMs = it))
                    }
                } else {
                    now
                }
            }
        }
    }

    companion object {
        const val RETRY_MS = 30_000L
        const val RETRY_MAX_MS = 10 * 60_000L
        const val MAX_ALLOWED = 64
        const val PARKED = Long.MAX_VALUE
    }
}
