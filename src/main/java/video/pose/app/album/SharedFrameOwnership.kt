package video.pose.app.album

import java.util.UUID
import kotlinx.serialization.json.JsonElement

/**
 * In-memory record of which writes this running process made, per owner and key.
 * Nothing here is persisted, so all of it is forgotten when the process dies.
 *
 * [own] answers "is my token open, and what is my merge base", and
 * [generations] answers "has this key ever been mine" - and survives its token.
 */
object SharedFrameOwnership {

    // ----- OPEN writes the reconciliation is still chasing -----

    private data class Own(
        val token: String,
        val rev: Long,
        val base: Long,
        // null until the write is ACKNOWLEDGED; once acked, [seq] is the server
        // rev that carries ours.
        val seq: Long?,
    )

    /**
     * At most one open write per owner and key; a newer localWrite replaces the older entry.
     */
    private val own = HashMap<Pair<String, TrimKey>, Own>()

    // ----- keys that are, or have ever been, mine -----
    //
    // Bumped every time a key stops being mine.
    private val generations = HashMap<Pair<String, TrimKey>, Long>()

    /**
     * Tokens count up from 1 under the lock, so every token minted by this process is distinct.
     */
    private var counter = 0L
    private val lock = Any()

    // One per process; prefixes every token minted here.
    private val clientId = UUID.randomUUID().toString().take(8)

    /**
     * Mints the token stamped onto this write and replaces any earlier write of
     * ours for the key.
     *
     * Reports the token it replaced so the caller can take a DISCARD down with it.
     */
    fun localWrite(owner: String, key: TrimKey, rev: Long, base: Long): LocalWrite = synchronized(lock) {
        counter += 1
        val token = "$clientId:$counter"
        val prior = own[owner to key]
        // Inherit the HIGHEST proof we hold.
        val carried = if (prior == null) base else maxOf(base, prior.base, prior.seq ?: 0L)
        // Example: new base 5 over a prior write with base 7 acked at 9 keeps base 9. seq goes
        // back to null because this write is not yet acknowledged.
        own[owner to key] = Own(token, rev, carried, seq = null)
        LocalWrite(token, prior?.token)
    }

    /** The server ACKNOWLEDGED it: pin the exact revision that now carries ours. */
    fun acked(owner: String, key: TrimKey, rev: Long, seq: Long): Unit = synchronized(lock) {
        val current = own[owner to key] ?: return
        when {
            // Only the first ack for the open rev pins seq. A repeated ack and an ack for a rev
            // newer than ours are ignored.
            current.rev == rev && current.seq == null -> own[owner to key] = current.copy(seq = seq)
            // A newer write of ours is open: only raise its base to the acknowledged rev.
            current.rev > rev -> own[owner to key] = current.copy(base = maxOf(current.base, seq))
        }
    }

    /**
     * A row LANDED at [seq]. If it is past our acknowledgement (or past our base
     * while unacknowledged), the row that carries our token is gone and the key
     * is disowned.
     */
    fun serverRow(owner: String, key: TrimKey, seq: Long) = synchronized(lock) {
        val current = own[owner to key]
        // Example: acked at 9, a row at 9 is ours and a row at 10 disowns. With no entry at all,
        // the key is disowned.
        val ours = current != null && (current.seq?.let { seq <= it } ?: (seq <= current.base))
        if (!ours) disownLocked(owner, key)
    }

    /** Disowns the key unconditionally. */
    fun unknown(owner: String, key: TrimKey) = synchronized(lock) { disownLocked(owner, key) }

    /**
     * The server refused the write at [rev]. Disowns the key unless a newer write
     * of ours has already replaced the refused one.
     */
    fun refused(owner: String, key: TrimKey, rev: Long) = synchronized(lock) {
        val current = own[owner to key]
        // A refusal of an older rev than the open one is ignored.
        if (current == null || current.rev <= rev) disownLocked(owner, key)
    }

    // ----- reads -----

    /** The token for [rev] of this key if it is OURS, else null. */
    fun tokenOf(owner: String, key: TrimKey, rev: Long): String? = synchronized(lock) {
        // Null once a newer local write has replaced that rev.
        own[owner to key]?.takeIf { it.rev == rev }?.token
    }

    /** The token this instance carries for [key], open or not. */
    fun mine(owner: String, key: TrimKey): String? = synchronized(lock) { own[owner to key]?.token }

    /** How many times this device has vacated [key]; starts the counter at 0 on first read. */
    fun generation(owner: String, key: TrimKey): Long = synchronized(lock) {
        // getOrPut stores the 0, so from then on every disown of this key bumps it, even if it was
        // never ours.
        generations.getOrPut(owner to key) { 0L }
    }

    /** Drops our token for [key] and bumps its generation. Caller holds [lock]. */
    private fun disownLocked(owner: String, key: TrimKey) {
        val k = owner to key
        // Only a key that was ours, or already has a generation, gets bumped.
        if (own.remove(k) != null || generations.containsKey(k)) {
            generations[k] = (generations[k] ?: 0L) + 1
        }
    }

    /** Clears all ownership state. */
    internal fun reset() = synchronized(lock) {
        // counter and clientId are kept, so tokens minted after a reset never repeat earlier ones.
        own.clear()
        generations.clear()
    }
}

/**
 * The seq check is strict: an answer at exactly sentBase proves nothing. A decode failure on
 * either side returns false.
 */
fun frameWriteProved(answer: ClipMetadataPushResult.Written, sentBase: Long, sent: JsonElement): Boolean =
    // Proved only when the answer carries no `at`, landed past the base the push
    // was sent from, and echoes back the same frame that was sent.
    if (answer.at != null || answer.seq <= sentBase) false
    else try {
        // Compare as decoded FRAME VALUES, not bytes.
        ClipMetadataItems.decodeFrame(answer.value) == ClipMetadataItems.decodeFrame(sent)
    } catch (e: Throwable) {
        // A missing or unreadable `value` is no proof.
        false
    }
