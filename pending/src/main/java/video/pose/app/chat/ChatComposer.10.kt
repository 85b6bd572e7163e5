package video.pose.app.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import video.pose.core.crypto.P256KeyPair
import video.pose.core.util.toBase64

/**
 * Composes, signs and queues outgoing group events.
 */
internal class ChatComposer(
    private val store: ChatStore,
    private val owner: String,
    private val key: () -> P256KeyPair?,
    private val clock: () -> Long,
    private val poke: () -> Unit,
    /**
     * Reports composer-internal anomalies, such as a refused bound send.
     */
    private val report: (String) -> Unit = {},
    /** Reserves the next (epoch, sequence) send slot for a group. */
    private val reserveSlot: suspend (String) -> Pair<String, Long>,
) {
    /** The composer's own coroutine scope; the resume pass launches here. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Signs and queues a frozen comparison for the context's group. Returns the event id once
     * the store holds it (new or duplicate), or null when the artifact does not decode, the
     * context is stale or owned by someone else, no key is available, or the store refuses it.
     */
    internal suspend fun sendComparison(
        context: TalkComparisonContext,
        payload: FrozenTalkComparison,
    ): String? {
        // Re-decode the frozen artifact from its canonical JSON.
        val frozen = FrozenTalkComparison.decode(payload.canonicalJson) ?: return null
        // A stale context or a different owner fails closed.
        if (!context.current() || context.owner != owner) return null
        // The key is read before reserving, so a missing key returns without consuming a send
        // slot.
        val localKey = key() ?: return null
        // This local shadows the composer's coroutine scope; from here on `scope` is the context's
        // group scope.
        val scope = context.scope
        // Reserve the next epoch/sequence slot for the group.
        val (epoch, seq) = reserveSlot(scope.groupId)
        // The reservation suspends; recheck the context afterwards.
        if (!context.current()) return null
        // The id is minted only after the post-reservation recheck, so a stale context never
        // produces one.
        val eventId = newEventId()
        val envelope = ChatEnvelope.Envelope(
            version = 1,
            id = eventId,
            groupId = scope.groupId,
            sender = owner,
            epoch = epoch,
            seq = seq,
            ts = clock(),
            type = "comparison",
            payload = frozen.payload(),
        )
        val canonical = ChatEnvelope.encode(envelope)
        val sig = ChatEnvelope.signEnvelope(localKey, envelope)
        val senderSpki = toBase64(localKey.publicSpki)
        return when (
            store.insertComparison(
                context,
                canonical,
                sig,
                senderSpki,
            )
        ) {
            // A duplicate counts as stored, so it still pokes and returns this call's id.
            ChatStore.Stored.NEW, ChatStore.Stored.DUPLICATE -> {
                poke()
                eventId
            }
            else -> null
        }
    }

    /**
     * Whether a pending send may complete: it has not been withdrawn, belongs to this owner,
     * the selected group and generation still match it, and the stored group fence still has a
     * role at the same generation.
     */
    private suspend fun mayComplete(item: ChatPendingSendRow, selected: ChatSyncRow?): Boolean {
        // These checks need no store read, so they refuse before the fence lookup.
        if (
            item.withdrawnAtMs != null ||
            item.owner != owner ||
            selected == null ||
            selected.groupId != item.groupId ||
            selected.generation != item.generation
        ) return false
        // A missing fence refuses; a null role means no role at this generation.
        val fence = store.groupFence(item.groupId) ?: return false
        return fence.role != null && fence.generation == item.generation
    }

    /**
     * Refreshes pending work, then schedules a fresh drain for every group that has a pending
     * send. A failure to read the pending sends schedules nothing.
     */
    fun resume(): Job = scope.launch {
        refreshPending()
        // This runs after refreshPending completes, so it reads the refreshed rows; a read failure
        // becomes an empty list.
        val work = runCatching { store.pendingSends() }.getOrDefault(emptyList())
        // distinct() schedules one drain per group, even when it has several pending sends.
        for (group in work.map { it.groupId }.distinct()) scheduleDrain(group, fresh = true)
    }

    /**
     * Whether the expected group and generation (if any) still match the selected ones. A
     * mismatch is reported and refused.
     */
    private fun bound(group: String, generation: Long, expect: Pair<String, Long>?): Boolean {
        // A null expectation means the send is unbound and always passes.
        val pinned = expect == null || (expect.first == group && expect.second == generation)
        if (!pinned) {
            report(
                "event=chat bound send refused expected=${expect?.first}/${expect?.second} " +
                    "selected=$group/$generation",
            )
        }
        return pinned
    }

    companion object
}
