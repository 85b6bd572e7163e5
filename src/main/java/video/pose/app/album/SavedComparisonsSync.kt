/*
 * Uploads locally queued saved-comparison changes and then downloads the server's change feed for
 * one account, all inside one pass that holds the store's `syncPass` lock. The pass first sends up
 * to four size-limited push batches and applies each server reply to its outbox row. It then reads
 * up to twenty feed pages, moving a stored cursor forward. After every suspending call, the pass
 * checks that the identity, the principal and the store generation captured at its start still
 * hold. If any of them has changed, the pass stops and reports UNREACHABLE along with whatever
 * progress it made.
 */
package video.pose.app.album

import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import video.pose.app.album.annotation.AnnotationRequestPrincipal
import video.pose.app.service.PoseBattery

/**
 * Pushes the local saved-comparison outbox and pulls the server feed for the
 * injected identity. Every push and pull request runs under that identity's
 * account principal.
 */
class SavedComparisonsSync(
    private val store: RoomSavedComparisons,
    private val owner: String,
    private val identity: () -> SavedComparisonIdentity?,
    private val port: SavedComparisonsPort,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val batch: Int = 20,
    private val pullWhile: () -> Boolean = { true },
) {
    // Starts true for each instance, so the first pass to take the lock resets the feed cursor and
    // pulls the whole feed from the start.
    private var startupReplay = true

    /**
     * One bounded pass: at most [MAX_PUSH_BATCHES] push batches, then at most
     * [MAX_PULL_PAGES] pull pages.
     */
    suspend fun sync(): Boolean = runPass(false).progress

    // With `background` set, the pull phase is skipped whenever `pullWhile` returns false.
    suspend fun syncReplay(background: Boolean = false): Pass = runPass(background).pass

    suspend fun resetCursor() {
        store.resetCursor()
    }

    suspend fun replayOwed(): Boolean = store.replayOwed()

    private suspend fun runPass(background: Boolean): Outcome {
        // The identity is read once before the lock and again inside it, so a switch of account
        // while waiting for the lock ends the pass without doing any work.
        val intended = identity() ?: return Outcome(false, Pass.UNREACHABLE)
        return store.syncPass.withLock {
            if (identity() != intended) return Outcome(false, Pass.UNREACHABLE)
            // One process launch owns the complete-feed read, not every later
            // foreground tick.
            if (startupReplay) store.resetCursor(); startupReplay = false
            val principal = store.principalFor(intended) ?: return Outcome(false, Pass.UNREACHABLE)
            val generation = store.generation()
            // Guards against stale work: a change of identity, of the principal for that identity,
            // or of the store generation makes this return false.
            fun current(): Boolean = identity() == intended &&
                store.principalFor(intended) == principal &&
                store.generation() == generation
            var moved = false
            // A rejected push batch stops pushing but still lets the pull run;
            // the pass then ends as UNREACHABLE instead of DONE.
            var failed = false
            pushing@ for (attempt in 0 until MAX_PUSH_BATCHES) {
                if (!current()) return Outcome(moved, Pass.UNREACHABLE)
                // The batch size is clamped to 1..4, so the default of 20 fetches at most four
                // rows per batch.
                val due = store.dueFor(intended, nowMs(), batch.coerceIn(1, 4))
                if (!current()) return Outcome(moved, Pass.UNREACHABLE)
                if (due.isEmpty()) break@pushing
                // Claim an attempt on each row before pushing it.
                val sent = due.filter { row ->
                    store.captureAttempt(row, intended)
                }
                if (!current()) return Outcome(moved, Pass.UNREACHABLE)
                val bounded = boundedBatch(sent, intended.accountId)
                if (bounded.isEmpty()) break@pushing
                val ops = bounded.map { it.toOp() }
                val out = withContext(AnnotationRequestPrincipal(principal)) {
                    port.push(ops, intended.accountId)
                }
                if (!current()) return Outcome(moved, Pass.UNREACHABLE)
                // A missing reply, or one that repeats a requestId, cannot be matched row for row,
                // so pushing stops and the pass is marked failed.
                if (out == null || out.map { it.requestId }.distinct().size != out.size) {
                    failed = true
                    break@pushing
                }
                var changed = false
                for (r in out) {
                    val row = bounded.firstOrNull { it.requestId == r.requestId }
                    // A reply for a requestId that was not sent, or a receipt naming a different
                    // project than the row, aborts pushing.
                    if (row == null || (r.receipt != null && r.receipt.sourceProjectId != row.projectId)) {
                        failed = true
                        break@pushing
                    }
                    // For example, a row with expected revision 3 and an `ok` reply with revision
                    // 4 settles at 4, but only if the reply's `deleted` flag matches whether the
                    // row is a delete.
                    changed = changed or when {
                        r.receipt != null -> store.recordRefusal(
                            row, "legacy_retired", intended, generation, r.receipt
                        )
                        r.status == "conflict" || r.status == "stale" ->
                            store.recordConflictAfterPush(row, r, intended, generation)
                        r.status == "ok" && r.revision > row.expectedServerRevision &&
                            r.deleted == (row.kind == "delete") ->
                                store.settleAfterPush(
                                    row, r.revision, intended, generation, r.updatedAtMs
                                )
                        // A delete reported as `missing`, with `deleted` set and revision 0, also
                        // counts as settled, using revision 0.
                        r.status == "missing" && row.kind == "delete" &&
                            r.deleted && r.revision == 0L ->
                                store.settleAfterPush(
                                    row, 0L, intended, generation, r.updatedAtMs
                                )
                        r.status == "refused" ->
                            store.recordRefusal(
                                row, r.reason ?: "server_refused", intended, generation, r.receipt
                            )
                        else -> false
                    }
                    if (!current()) return Outcome(moved, Pass.UNREACHABLE)
                }
                // A batch that changed no row counts as a failure, which stops further push
                // batches in this pass.
                if (!changed) {
                    failed = true
                    break@pushing
                }
                moved = true
            }
            if (background && !pullWhile()) {
                PoseBattery.count("album.pull.deferred")
                return Outcome(moved, if (failed) Pass.UNREACHABLE else Pass.DONE)
            }
            repeat(MAX_PULL_PAGES) {
                if (!current()) return Outcome(moved, Pass.UNREACHABLE)
                // An account with no stored cursor pulls from sequence 0.
                val cursor = store.cursorFor(intended)?.seq ?: 0L
                if (!current()) return Outcome(moved, Pass.UNREACHABLE)
                val page = withContext(AnnotationRequestPrincipal(principal)) {
                    port.pull(cursor, intended.accountId)
                } ?: return Outcome(moved, Pass.UNREACHABLE)
                if (!current()) return Outcome(moved, Pass.UNREACHABLE)
                // A page may not move the cursor backwards; a same-cursor page
                // must be empty and ends the feed.
                if (page.next < cursor) return Outcome(moved, Pass.UNREACHABLE)
                if (page.next == cursor && page.items.isNotEmpty()) return Outcome(moved, Pass.UNREACHABLE)
                // Example: with cursor 40, a page whose `next` is 55 is adopted and the loop
                // continues. A page whose `next` is 40 must be empty; it is adopted as the final
                // page, and that page completes the feed.
                val moreFollows = page.next != cursor
                if (!store.adoptFeedPage(
                        page.items, page.next, intended, generation, !moreFollows
                    )) return Outcome(moved, Pass.UNREACHABLE)
                if (!moreFollows) return Outcome(moved, if (failed) Pass.UNREACHABLE else Pass.DONE)
                moved = true
            }
            // Reached only after twenty pages that each advanced the cursor, so the caller should
            // run another pass.
            Outcome(moved, Pass.MORE)
        }
    }

    // Builds a greedy prefix of `rows` whose encoded push request stays within MAX_PUSH_BYTES. The
    // first row is always kept, even if it alone exceeds the limit. Adding stops at the first row
    // that would overflow, and later rows are not tried.
    private fun boundedBatch(
        rows: List<SavedComparisonOutboxRow>,
        account: String,
    ): List<SavedComparisonOutboxRow> {
        val out = mutableListOf<SavedComparisonOutboxRow>()
        for (row in rows) {
            val next = out + row
            if (out.isNotEmpty() &&
                SavedComparisonWire.pushRequest(next.map { it.toOp() }, account)
                    .toByteArray(Charsets.UTF_8).size > MAX_PUSH_BYTES
            ) break
            out += row
        }
        return out
    }

    // A delete sends empty title and descriptor fields. Any other kind parses `payloadJson` as a
    // JSON object and takes `title` as text and `descriptor` as serialized JSON, using "" for
    // either when it is absent.
    private fun SavedComparisonOutboxRow.toOp(): PushOp =
        if (kind == "delete") {
            PushOp(
                kind = kind, requestId = requestId, projectId = projectId,
                expectedRevision = expectedServerRevision, title = "", descriptorJson = ""
            )
        } else {
            val payload = Json.parseToJsonElement(payloadJson).jsonObject
            PushOp(
                kind = kind,
                requestId = requestId,
                projectId = projectId,
                expectedRevision = expectedServerRevision,
                title = payload["title"]?.jsonPrimitive?.content ?: "",
                descriptorJson = payload["descriptor"]?.toString() ?: "",
            )
        }

    // DONE means the feed was fully read with no push failure. MORE means the page limit was hit
    // while the feed was still advancing. UNREACHABLE covers a missing identity or principal,
    // stale state, a rejected page or reply, or a failed push.
    enum class Pass { DONE, MORE, UNREACHABLE }
    // `progress` is true once any push batch changed a row or any non-final feed page was adopted.
    private data class Outcome(val progress: Boolean, val pass: Pass)

    private companion object {
        const val MAX_PUSH_BATCHES = 4
        const val MAX_PULL_PAGES = 20
        /**
         * 96 KiB, measured on the UTF-8 bytes of the whole push request.
         */
        const val MAX_PUSH_BYTES = 96 * 1024
    }
}
