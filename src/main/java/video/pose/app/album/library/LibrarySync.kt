package video.pose.app.album.library

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the local library in step with the server: edits are queued in the DAO and pushed,
 * and scopes are pulled, on a background worker.
 */
class LibrarySync(
    private val dao: LibraryDao,
    private val port: LibraryPort,
    private val account: () -> String?,
    private val scopes: () -> Set<String>,
    private val scope: CoroutineScope,
    internal val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    @Volatile private var lastPullMs = 0L
    /** The refusal from the last push the server refused; cleared at each flush. */
    @Volatile var lastPushRefusal: LibraryRefusal? = null
        private set
    private var started = false

    // Conflated, so pokes that arrive while a pass runs collapse into one further pass rather than
    // queueing one each.
    private val work = Channel<Unit>(Channel.CONFLATED)
    private val pass = Mutex()
    private val edits = Mutex()
    private val _refusals = MutableSharedFlow<LibraryRefusal>(extraBufferCapacity = 8)
    val refusals: SharedFlow<LibraryRefusal> = _refusals.asSharedFlow()
    private val serverCounts = MutableStateFlow<Map<String, Map<String, Int>>>(emptyMap())
    private var editsAdmitted = true

    // Synchronized so concurrent callers start only one worker.
    @Synchronized fun start() {
        if (started) return
        started = true
        // Each poke runs one flush and one pull pass; a failed pass waits for the next poke.
        scope.launch { for (unused in work) try { flush(); sync(false) } catch (e: CancellationException) {
                throw e } catch (e: Exception) {} }
    }

    fun poke() { start(); work.trySend(Unit) }

    fun background() { poke() }

    /** Number of the account's pending ops, reported once the oldest has waited a minute. */
    fun overdue(accountFlow: Flow<String?>): Flow<Int> =
        combine(dao.pending(), accountFlow) { rows, acc -> rows.filter { it.accountId == acc } }
        .transformLatest { rows ->
            if (rows.isEmpty()) {
                emit(0)
                return@transformLatest
            }
            // Time left until the oldest op is a minute old. For example, created at 1_000_000 and
            // now 1_030_000 gives 30_000: emit 0, wait 30 s, then emit the count. A change to the
            // rows cancels the wait.
            val remaining = rows.minOf { it.createdAtMs } + 60_000L - nowMs()
            if (remaining > 0L) {
                emit(0)
                delay(remaining)
            }
            emit(rows.size)
        }

    /** Pushes pending ops within one deadline and returns how many are still pending. */
    suspend fun flush(): Int {
        val owner = account() ?: return 0
        lastPushRefusal = null
        // Up to three attempts, backing off between them.
        withTimeoutOrNull(12_000) { pass.withLock {
            for (attempt in 0 until 3) {
            // Stops pushing once the account changes, so one account's ops are never sent after a
            // switch.
            if (account() != owner || dao.pendingCount(owner) == 0) break
            // Back-off is 0, 500 and 1000 ms across the three attempts.
            if (attempt > 0) delay(attempt * 500L)
            try {
                dao.scopesWithUnsent(owner).forEach { scope -> push(scope, owner) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
            }
        } }
        // Counts the pending ops even after a timeout.
        return dao.pendingCount(owner)
    }

    fun foreground() {
        // lastPullMs starts at 0, so the first call pokes unless a pull has already succeeded.
        if (nowMs() - lastPullMs > FOREGROUND_STALE_MS) poke()
    }

    suspend fun resetCursor(scope: String) {
        pass.withLock {
            // Held under pass so a pull in progress cannot overwrite the reset; the next pull
            // starts from 0.
            dao.cursor(scope)?.let { dao.putCursor(it.copy(upTo = 0)) }
        }
    }

    // Takes the edits lock, so once this returns no enqueue is mid-insert and later ones return
    // false.
    suspend fun pauseEdits() = edits.withLock { editsAdmitted = false }

    suspend fun resumeEdits() = edits.withLock { editsAdmitted = true }

    /** Returns whether the ops were stored for sending. */
    suspend fun enqueue(scope: String, ops: List<LibraryOp>): Boolean = edits.withLock {
        if (!editsAdmitted) return@withLock false
        val owner = account() ?: return@withLock false
        if (ops.isEmpty() || !LibraryWire.validScope(scope)) return@withLock false
        ops.forEach { op ->
            val id = op.opId
            val json = LibraryJson.op(op).toString()
            dao.insertOp(LibraryOpRow(
                scope = scope,
                opId = id,
                accountId = owner,
                payloadJson = json,
                createdAtMs = nowMs(),
            ))
        }
        poke()
        true
    }

    /** Local view of a scope, combined with its pulled state and the server's counts. */
    fun view(scope: String, accountFlow: Flow<String?>): Flow<LibraryView> = combine(
        dao.folders(scope),
        dao.members(scope),
        if (scope == "demos") dao.demoItems() else flowOf(emptyList()),
        dao.ops(scope),
        combine(accountFlow, dao.pulled(scope), serverCounts) { acc, pulled, counts -> Triple(acc.orEmpty(), pulled, counts) },
    ) { folders, members, demos, ops, triple -> buildLibraryView(scope, this, folders, members, demos, ops, triple) }

    suspend fun sync(pushPending: Boolean = true) = pass.withLock {
        val owner = account()
        val acks = linkedSetOf<String>()
        if (pushPending && owner != null) dao.scopesWithUnsent(owner).forEach {
            if (push(it, owner)) acks += it
        }
        // Scopes with acknowledged ops are pulled along with the configured ones.
        if (owner != null) acks += dao.scopesWithAcknowledged(owner)
        (acks + scopes()).forEach { pull(it) }
    }

    private suspend fun push(scope: String, accountId: String): Boolean {
        var pushed = false
        repeat(MAX_PUSH_BATCHES) {
            val rows = dao.unsent(scope, accountId, LibraryWire.OPS_MAX)
            if (rows.isEmpty()) return pushed
            if (account() != accountId) return pushed
            // Rows that no longer decode are dropped.
            val ops = rows.mapNotNull { row ->
                try { LibraryJson.decodeOp(row.payloadJson) }
                catch (e: Throwable) {
                    dao.dropOp(row.opId)
                    null
                }
            }
            // Every row in this batch failed to decode and was dropped, so the next batch reads
            // fresh rows.
            if (ops.isEmpty()) return@repeat
            when (val response = port.push(scope, ops)) {
                is LibraryAnswer.Ok -> {
                    val answered = response.value.results.associateBy { it.opId }
                    // If the server answered none of the submitted ops, they stay pending.
                    if (ops.none { it.opId in answered }) return pushed
                    ops.forEach { op ->
                        val result = answered[op.opId] ?: return@forEach
                        if (result.ok) {
                            dao.ack(op.opId, response.value.upTo)
                            pushed = true
                        } else {
                            // A rejected op is dropped and reported.
                            dao.dropOp(op.opId)
                            // tryEmit never suspends; if a subscriber is more than 8 behind, this
                            // refusal is lost.
                            _refusals.tryEmit(LibraryRefusal(scope, op.kind, result.code ?: "invalid"))
                        }
                    }
                }
                is LibraryAnswer.Refused -> {
                    // Set for every refusal, including those that leave the ops pending.
                    lastPushRefusal = LibraryRefusal(scope, ops.first().kind, response.code)
                    // Only refusals caused by the ops themselves drop them; any other
                    // refusal leaves them pending.
                    if (response.status == 400 || response.status == 403 ||
                        (response.status == 409 && response.code == "channel_archived")) {
                        ops.forEach { dao.dropOp(it.opId) }
                        _refusals.tryEmit(LibraryRefusal(scope, ops.first().kind, response.code))
                    }
                    return pushed
                }
                LibraryAnswer.Unavailable -> return pushed
            }
        }
        return pushed
    }

    /** Reads ahead up to two pages for each of the first 17 distinct scopes while allowed. */
    suspend fun prefetch(scopes: List<String>, allowed: () -> Boolean) = pass.withLock {
        // The limit of 17 applies after duplicates are removed.
        scopes.distinct().take(17).forEach { scope ->
            if (!allowed()) return@withLock
            pull(scope, maxPages = 2, allowed)
        }
    }

    /** Pulls pages from the stored cursor until the server has no more, up to maxPages. */
    private suspend fun pull(scope: String, maxPages: Int = MAX_PULL_PAGES, allowed: () -> Boolean = { true }) {
        repeat(maxPages) {
            if (!allowed()) return
            val cursor = dao.cursor(scope)
            // A scope with no cursor is pulled from the beginning.
            val since = cursor?.upTo ?: 0L
            val response = port.pull(scope, since)
            if (response !is LibraryAnswer.Ok) return
            val page = response.value
            if (!allowed()) return
            // A partial page behind the cursor is ignored.
            if (!page.full && page.upTo < since) return
            dao.applyPage(page, nowMs())
            // Counts from the page replace the scope's counts; a full page without counts clears them.
            if (page.counts != null) serverCounts.value = serverCounts.value + (scope to page.counts)
            else if (page.full) serverCounts.value = serverCounts.value - scope
            lastPullMs = nowMs()
            // Stops once the server reports no more or the cursor did not advance, so the same
            // page is never fetched twice in a row.
            if (!page.more || page.upTo <= since) return
        }
    }

    private companion object {
        const val FOREGROUND_STALE_MS = 30_000L
        const val MAX_PUSH_BATCHES = 10
        const val MAX_PULL_PAGES = 40
    }
}
