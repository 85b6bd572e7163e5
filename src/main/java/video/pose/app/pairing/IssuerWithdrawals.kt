/*
 * Tracks per-peer withdrawal epochs for one owner and applies pending ones. apply runs the
 * incoming callback, preceded by outgoing when the peer's transport record is retired, under a
 * shared mutex, then records the epoch as applied and republishes. replay pages through pending
 * withdrawals by peer and calls apply for each, while anyPending and settled only read state.
 */
package video.pose.app.pairing

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.interval.PoseV2Database

/** Applies the owner's pending withdrawals to peers, one peer at a time under a mutex. */
internal class IssuerWithdrawals(
    private val db: PoseV2Database,
    private val owner: String,
    private val incoming: suspend (peer: String, epoch: Long) -> Unit,
    private val outgoing: suspend (peer: String) -> Unit,
    private val republish: suspend () -> Unit = {},
) {
    private val mutex = Mutex()

    suspend fun apply(peer: String): Boolean {
        mutex.withLock {
            val row = db.channelDao().withdrawal(owner, peer) ?: return true
            // No row, or an epoch already applied, counts as success.
            if (row.epoch <= row.appliedEpoch) return true
            try {
                val trusted = db.trustedPeerDao().transportPeer(peer)
                if (trusted?.retiredAt != null) outgoing(peer)
                incoming(peer, row.epoch)
            } catch (cancellation: CancellationException) { throw cancellation } catch (_: Exception) { return false }
            // Reached only when both callbacks succeeded, so a failed callback leaves the epoch
            // pending.
            db.channelDao().applyWithdrawal(owner, peer, row.epoch)
            // A failed republish does not undo the applied withdrawal.
            try { republish() } catch (cancellation: CancellationException) { throw cancellation } catch (_: Exception) { }
            return true
        }
    }

    suspend fun replay(limit: Int = 32): Int {
        var applied = 0
        var after = ""
        while (applied < limit) {
            // Each page holds at most 32 rows; with limit 40 and every apply succeeding, pages
            // request 32 then 8.
            val requested = minOf(32, limit - applied)
            val page = db.channelDao().pendingWithdrawals(owner, after, requested)
            if (page.isEmpty()) break
            // The cursor advances even when apply fails, so a failing peer is not fetched again in
            // this pass.
            page.forEach { row ->
                if (apply(row.peer)) applied++
                after = row.peer
            }
            if (page.size < requested) break
        }
        return applied
    }

    suspend fun anyPending(): Boolean = db.channelDao().anyPendingWithdrawal(owner)
    suspend fun settled(peer: String): Boolean =
        db.channelDao().withdrawal(owner, peer)?.let { it.epoch == it.appliedEpoch } ?: true
}
