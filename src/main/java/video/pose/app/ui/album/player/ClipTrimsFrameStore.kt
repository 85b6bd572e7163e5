/*
 * Adapts ClipTrims to FrameStore by giving each key its own Mutex, so refresh and mutate on one
 * key run one at a time. mutate reads the known value, lets decide pick a write, writes through
 * trims, then checks the ownership ledger. The write is remembered and its receipt confirmed only
 * when the generation, the token and the replaced value all match. knownValue prefers that
 * remembered value while the ledger still names its token, and wrote matches not-saved events
 * against accepted keys and tokens.
 */
package video.pose.app.ui.album.player

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipTrims
import video.pose.app.album.FrameNotSaved
import video.pose.app.album.FrameOwnershipView
import video.pose.app.album.TrimKey

/**
 * Implements [FrameStore] on top of [ClipTrims], serialising reads and writes per key.
 */
internal class ClipTrimsFrameStore(
    internal val trims: ClipTrims,
    /** Reads the stored value for a key. */
    private val current: suspend (TrimKey) -> ClipFrame?,
    private val pull: suspend (TrimKey) -> Unit,
    private val canWrite: () -> Boolean,
    private val ledger: FrameOwnershipView? = trims.frameOwnership,
    val undo: FrameUndo = FrameUndo(),
) : FrameStore {
    /**
     * One Mutex per key, created on first use and never removed, so the map grows with every key
     * touched.
     */
    private val queues = HashMap<TrimKey, Mutex>()
    private val acceptedKeys = HashSet<TrimKey>()
    /**
     * Insertion-ordered, so removing first() evicts the oldest token once the cap of 256 is
     * passed.
     */
    private val acceptedTokens = linkedSetOf<String>()
    /**
     * Token and written value of the last confirmed write for each key.
     */
    private val lastWritten = HashMap<TrimKey, Pair<String, ClipFrame?>>()

    private fun accepted(key: TrimKey, token: String?) {
        synchronized(acceptedKeys) {
            acceptedKeys += key
            if (token != null) {
                acceptedTokens += token
                while (acceptedTokens.size > 256) acceptedTokens.remove(acceptedTokens.first())
            }
        }
    }

    /** Events for operations accepted by this owner. Unknown or third-party tokens are rejected. */
    fun wrote(event: FrameNotSaved): Boolean = synchronized(acceptedKeys) {
        // An event naming another owner is rejected; without a ledger or ledger owner this check
        // is skipped.
        if (ledger?.ledgerOwner?.let { event.owner == it } == false) return false
        // An event with a token matches only a recently kept token, while one without a token
        // matches any key ever accepted.
        return if (event.token != null) event.token in acceptedTokens else event.key in acceptedKeys
    }

    private fun queue(key: TrimKey) = synchronized(queues) { queues.getOrPut(key) { Mutex() } }

    // A value written by this store is returned while the ledger still records its token;
    // otherwise the remembered write is dropped and the stored value is used.
    private suspend fun knownValue(key: TrimKey): ClipFrame? {
        val stored = current(key)?.canonical()
        val remembered = synchronized(lastWritten) { lastWritten[key] }
        remembered?.let { if (ledger?.mine(key) == it.first) return it.second }
        synchronized(lastWritten) { lastWritten.remove(key) }
        return stored
    }

    override suspend fun refresh(key: TrimKey): FrameKnown {
        // A failed pull is ignored so refresh still reports the local value, but cancellation is
        // rethrown.
        try { pull(key) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        return queue(key).withLock { FrameKnown(knownValue(key), ledger?.mine(key)) }
    }
    override suspend fun mutate(key: TrimKey, decide: (FrameKnown) -> FrameWrite?): FrameReceipt? =
        queue(key).withLock {
            if (!canWrite()) return null
            val owner = ledger
            // Read before writing so a ledger change during the write can be detected below.
            val generation = owner?.generation(key)
            val frame = knownValue(key)
            // Checked again because canWrite may change while knownValue suspends.
            if (!canWrite()) return null
            val known = FrameKnown(frame, owner?.mine(key))
            val write = decide(known) ?: return null
            val unit = try {
                trims.writeFrameOwned(key, write.value)
            } catch (e: Exception) {
                // On a failed write, the remembered value is dropped and the ledger marked unknown
                // before rethrowing.
                synchronized(lastWritten) { lastWritten.remove(key) }
                owner?.unknown(key)
                throw e
            }
            // The key and token are recorded even if the ownership check below fails.
            accepted(key, unit?.token)
            // Confirm ledger ownership of exactly these bytes on this queued operation.
            if (owner != null && unit != null) {
                val confirmed = owner.generation(key) == generation && owner.mine(key) == unit.token &&
                    unit.replaced == known.mine
                if (confirmed) {
                    synchronized(lastWritten) { lastWritten[key] = unit.token to unit.after }
                    FrameReceipt(unit.token, unit.before, unit.after, unit.replaced, true)
                } else {
                    synchronized(lastWritten) { lastWritten.remove(key) }; owner.unknown(key)
                    FrameReceipt(unit.token, unit.before, unit.after, unit.replaced, false)
                }
            } else {
                // Without a ledger or a write unit, the receipt is unconfirmed and has no token,
                // holding the prior value and the canonical requested value.
                owner?.unknown(key); FrameReceipt(null, known.value, write.value?.canonical(), null, false)
            }
        }
}
