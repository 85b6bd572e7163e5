package video.pose.core.command

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import video.pose.core.log.EventLog
import video.pose.core.log.EventType
import video.pose.core.log.kv

// This file holds one part of the CommandEngine class: the reconcile pass that pages
// through pending commands and hands each one on. The other members of the class are
// declared in the remaining parts. Members used here but declared elsewhere:
//   private suspend fun <T> tracePendingCall(after: Long, limit: Int, call: suspend () -> T): T
//   private suspend fun handleFetched(projection: CommandProjection, executor: CommandExecutor?, acc: Reconciliation, newReceiptKeys: Set<CommandKey>): Reconciliation
//   drainStarts(starts, acc, newReceiptKeys, executor): Reconciliation
//   finish(acc, fetchedKeys, newReceiptKeys, deferReceipts): Reconciliation
class CommandEngine(private val backend: ControlBackend, private val log: EventLog, private val pageLimit: Int) {

    /**
     * One reconcile() pass. Pages through pending commands, handing each fetched command on and
     * holding START_RUN commands back until paging ends, then finishes the pass.
     *
     * If paging fails, stalls or runs too long, the held starts are drained without an executor and
     * the pass is counted as deferred. [deferReceipts] is passed on to the finish step and logged.
     */
    suspend fun reconcile(executor: CommandExecutor?, deferReceipts: Boolean): Reconciliation {
        var acc = Reconciliation()
        val fetchedKeys = mutableSetOf<CommandKey>()
        val newReceiptKeys = mutableSetOf<CommandKey>()
        var after = 0L
        val starts = ArrayList<CommandProjection>()  // START_RUN, held until paging ends
        var guard = 0

        pages@ while (true) {
            val page = try {
                tracePendingCall(after, pageLimit) { backend.pending(after, pageLimit) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                // Lost mid-pull: drain the starts fetched so far without an executor and defer the rest.
                acc = drainStarts(starts, acc, newReceiptKeys, null)
                acc = acc.copy(deferred = acc.deferred + 1)
                return finish(acc, fetchedKeys, newReceiptKeys, deferReceipts)
            }
            for (c in page.commands) {
                // Held starts are recorded too, so finish sees every fetched key.
                fetchedKeys.add(c.key)
                // START_RUN commands are held so they run with the executor only after paging
                // completes. Every early exit drains them with a null executor instead.
                if (c.type == "START_RUN") starts += c else acc = handleFetched(c, executor, acc, newReceiptKeys)
            }
            // Counted per page, so pages pulled before a failure stay in the total.
            acc = acc.copy(fetched = acc.fetched + page.commands.size)
            if (!page.more) {
                acc = drainStarts(starts, acc, newReceiptKeys, executor)
                break@pages
            }
            // `more` with an empty page cannot advance `after`; stop instead of pulling the same page again.
            if (page.commands.isEmpty()) {
                acc = drainStarts(starts, acc, newReceiptKeys, null)
                acc = acc.copy(deferred = acc.deferred + 1)
                return finish(acc, fetchedKeys, newReceiptKeys, deferReceipts)
            }
            // Advanced only after the empty-page check, so the cursor always moves forward.
            after = page.nextAfter
            // Pre-increment stops the pass after 65 pages that reported more, whose commands are
            // already handled. With pageLimit 100 that is at most 6,500 commands before deferring.
            if (++guard > 64) {
                acc = drainStarts(starts, acc, newReceiptKeys, null)
                acc = acc.copy(deferred = acc.deferred + 1)
                return finish(acc, fetchedKeys, newReceiptKeys, deferReceipts)
            }
        }

        acc = finish(acc, fetchedKeys, newReceiptKeys, deferReceipts)
        // Only the normal path reaches this log. Deferred passes return earlier and never log
        // CONTROL_RECONCILED, and a pass with nothing fetched or submitted stays silent.
        if (acc.fetched > 0 || acc.receiptsSubmitted > 0) {
            log.log(
                EventType.CONTROL_RECONCILED,
                fields = kv(
                    "fetched" to acc.fetched,
                    "executed" to acc.executed,
                    "receipts" to acc.receiptsSubmitted,
                    "deduplicated" to acc.deduplicated,
                    "receiptFlush" to if (deferReceipts) "deferred" else null,
                ),
            )
        }
        return acc
    }

}
