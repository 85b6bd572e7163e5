/*
 * Decides whether one chat message, received or sent locally, may be stored for the owner, and
 * stores it if so, returning a ChatStore.Stored outcome. The single invoke call runs its checks in
 * a fixed order: prefetch fences and account state, the sync row, tombstones and duplicates,
 * generation, pending-send attestation, admission hooks, quota, terminal-frame validation and
 * withdraw handling. A failed check returns a status early, before the message row is written.
 * Once admitted, the message gets an arrival slot, is inserted, and then sync, withdrawn targets
 * and completion state are updated. Results beyond the return value go back to the caller through
 * the four Ref holders.
 */
package video.pose.app.chat

import kotlin.jvm.internal.Ref
import video.pose.app.chat.state.AccountChannelScope
import video.pose.app.chat.state.AccountContentAction
import video.pose.core.util.fromBase64

// Temporary offset that lifts arrivals out of the way while a restored slot is opened.
private const val HISTORY_ARRIVAL_LIFT = 1152921504606846976L

/**
 * The Ref holders are outputs to the caller and are written only on the paths below: trimWanted on
 * count quota, completed from refreshComplete, committed with the re-read row, and withdrawn with
 * a discarded target's id.
 */
internal class InsertStoredCheck(
    private val insert: ChatStore.Insert,
    private val store: ChatStore,
    private val prefetch: AccountChannelScope?,
    private val action: AccountContentAction?,
    private val trimWanted: Ref.BooleanRef,
    private val completed: Ref.BooleanRef,
    private val committed: Ref.ObjectRef<ChatMessageRow?>,
    private val withdrawn: Ref.ObjectRef<String?>
) {
    suspend operator fun invoke(): ChatStore.Stored {
        // A local message may carry any authorSeq, but a received one with authorSeq of zero or
        // less throws IllegalArgumentException before anything is read.
        require(insert.local || insert.authorSeq > 0) { "a received message needs its author seq" }
        val selected = store.dao.sync(store.owner)
        var gen = insert.generation
        // With a prefetch scope the message is admitted only if a sync row exists, the account
        // state is current for that scope, and the group fence has a role and the same generation;
        // for example, insert generation 5 against fence generation 4 gives STALE.
        if (prefetch != null) {
            if (selected == null) return ChatStore.Stored.STALE
            if (store.accountState?.current(prefetch, false) != true) {
                return ChatStore.Stored.STALE
            }
            val accountFence = store.dao.groupFence(store.owner, insert.groupId)
            if (accountFence?.role == null ||
                gen == null ||
                accountFence.generation != gen
            ) {
                return ChatStore.Stored.STALE
            }
        }
        // For prefetch the selected row is only copied onto the insert's group and the prefetch
        // generation, not saved here; without prefetch the stored row is used as it is.
        val sync = (if (prefetch != null) {
            selected?.copy(groupId = insert.groupId, generation = prefetch.generation)
        } else {
            selected
        }) ?: run {
            // No sync row yet: derive one for this group and make sure its fence exists.
            val fresh = store.freshSync(insert.groupId, gen ?: 0L)
            // The fence is written only when absent, so an existing fence keeps its generation and
            // role.
            if (store.dao.groupFence(store.owner, insert.groupId) == null) {
                store.dao.putGroupFence(
                    ChatGroupFenceRow(
                        store.owner,
                        insert.groupId,
                        gen ?: 0L
                    )
                )
            }
            store.dao.putSync(fresh)
            // The owner's selection epoch is incremented once for each freshly created sync row.
            ChatStore.Epochs.selectionEpochOf(store.owner).incrementAndGet()
            fresh
        }
        // Without prefetch, a sync row for another group makes the message STALE.
        if (insert.groupId != sync.groupId) return ChatStore.Stored.STALE
        // A purged message is never recreated.
        if (store.dao.tombstone(store.owner, insert.groupId, insert.id) != null) {
            return ChatStore.Stored.PURGED
        }
        val now = store.clock()
        val canonical = ChatEnvelope.canonicalUnsigned(insert.envelope)
        // Duplicates are detected before the generation check, so a resend of a stored message
        // reports DUPLICATE rather than STALE. Canonical unsigned forms are compared when
        // available, otherwise raw envelopes; a differing body under the same id is a CONFLICT.
        store.dao.message(store.owner, insert.id)?.let { held ->
            val same = canonical?.let { it == ChatEnvelope.canonicalUnsigned(held.envelope) } ?: (held.envelope == insert.envelope)
            if (!same) return ChatStore.Stored.CONFLICT
            if (insert.live) insert.liveUntilMs?.let { store.dao.tightenLiveUntil(store.owner, insert.id, it) }
            return ChatStore.Stored.DUPLICATE
        }
        // A null generation skips this check; a received message without one is refused further
        // down.
        if (gen != null && gen != sync.generation) {
            return ChatStore.Stored.STALE
        }
        val pendingId = insert.pendingId
        if (pendingId != null) {
            // A staged local send is admitted only while it still matches and its author is attested.
            val pending = store.dao.pendingSend(store.owner, pendingId) ?: return ChatStore.Stored.STALE
            val fence = store.dao.groupFence(store.owner, pending.groupId)
            if (pending.withdrawnAtMs != null ||
                pending.id != insert.id ||
                pending.owner != insert.sender ||
                !insert.local ||
                pending.groupId != insert.groupId
            ) {
                return ChatStore.Stored.STALE
            }
            if (gen == null ||
                pending.generation != gen ||
                fence?.role == null ||
                fence.generation != pending.generation
            ) {
                return ChatStore.Stored.STALE
            }
            // The author must be a non-removed member whose device is the pending owner. Any
            // exception from decoding the key or verifying the signature counts as unverified.
            val author = store.dao.members(store.owner)
                .firstOrNull { it.device == pending.owner && !it.removed }
                ?: return ChatStore.Stored.UNATTESTED
            val verified = runCatching {
                ChatEnvelope.verifyEnvelope(author.publicSpki.fromBase64(), insert.envelope, insert.sig)
            }.getOrDefault(false)
            if (!verified) return ChatStore.Stored.UNATTESTED
        }
        val activeAction = action
        // An action whose source is no longer current makes the message stale.
        if (activeAction != null &&
            store.accountState?.current(activeAction.source, false) != true
        ) {
            return ChatStore.Stored.STALE
        }
        insert.admit?.let { admit ->
            if (!admit()) return ChatStore.Stored.STALE
        }
        // A received message must carry its generation.
        if (!insert.local && insert.generation == null) {
            return ChatStore.Stored.UNATTESTED
        }
        // For example, with a limit of 500 and 500 messages already in the group, trimWanted is
        // set for the caller and nothing is stored.
        if (store.dao.messageCount(store.owner, insert.groupId) >= store.metadataLimit) {
            trimWanted.element = true
            return ChatStore.Stored.OVERQUOTA
        }
        // A terminal frame is validated before it is stored.
        var storedEndJson: String? = null
        var storedEndSig: String? = null
        if (insert.endJson != null) {
            // A missing end signature is passed as an empty string. The validated json and sig,
            // not the raw inputs, are what get stored.
            val validated = store.validateEnd(
                insert.id,
                insert.groupId,
                insert.sender,
                insert.kind,
                insert.endJson,
                insert.endSig ?: "",
                emptyList()
            )
            if (validated !is ChatStore.EndCheck.Ok) return ChatStore.Stored.CONFLICT
            storedEndJson = validated.json
            storedEndSig = validated.sig
        }
        // The byte check includes the validated end frame as well as the envelope and signature.
        if (!store.capacityGuard(store.metadataBytes(insert.envelope, insert.sig, storedEndJson, storedEndSig))) {
            return ChatStore.Stored.OVERQUOTA
        }
        var withdrawTarget: String? = null
        var withdrawnTarget: ChatMessageRow? = null
        var invalidTarget = false
        when (insert.kind) {
            "withdraw" -> {
                // The withdraw envelope must decode, declare kind withdraw, and match the insert's
                // sender and id, and must pass validation; otherwise it conflicts.
                val decoded = runCatching { ChatEnvelope.decodeEnvelope(insert.envelope) }.getOrNull()
                if (decoded == null ||
                    decoded.kind != "withdraw" ||
                    decoded.from != insert.sender ||
                    decoded.id != insert.id ||
                    ChatEnvelope.validateEnvelope(decoded) != null
                ) {
                    return ChatStore.Stored.CONFLICT
                }
                val target = decoded.withdraw!!.id
                withdrawTarget = target
                // Only a body by the same author, in this group and generation, and not itself a
                // withdrawal is withdrawn; any other retained target is marked invalid.
                val found = store.dao.message(store.owner, target)
                // If the target is not stored, neither flag is set, but the row still records
                // withdrawTarget.
                if (found != null) {
                    // An account member may withdraw a message by another sender.
                    val canonicalAuthor = found.sender == insert.sender || store.accountMember(insert.sender)
                    if (canonicalAuthor && found.groupId == insert.groupId && found.generation == sync.generation && found.kind != "withdraw") {
                        withdrawnTarget = found
                    } else {
                        invalidTarget = true
                    }
                }
            }
            else -> {
                // A message withdrawn before it arrived leaves only a tombstone.
                if (store.dao.withdrawFor(store.owner, insert.groupId, insert.sender, insert.id) ||
                    store.dao.withdrawByAccountFor(store.owner, insert.groupId, insert.id)
                ) {
                    // The tombstone takes the sync generation, and the message row itself is never
                    // inserted.
                    store.dao.insertTombstone(
                        ChatTombstoneRow(store.owner, insert.groupId, sync.generation, insert.id, now)
                    )
                    return ChatStore.Stored.PURGED
                }
            }
        }
        // A live message appends at nextArrivalSeq. A history message goes one below the current
        // minimum; for example, a minimum of 10 gives 9, and an empty table gives nextArrivalSeq
        // minus one.
        var arrival = if (!insert.history) {
            sync.nextArrivalSeq
        } else {
            (store.dao.minArrivalSeq(store.owner) ?: sync.nextArrivalSeq) - 1
        }
        var shifted = false
        val restoredSeq = insert.serverSeq
        if (insert.restored && restoredSeq != null) {
            // The slot is one past the arrival of the nearest earlier server seq in this group and
            // generation, else the arrival of the nearest later one; for example, an earlier
            // neighbour at arrival 7 gives slot 8.
            val historicalSlot = store.dao.serverSeqBefore(store.owner, insert.groupId, sync.generation, restoredSeq)
                ?.let { before -> before.arrivalSeq + 1 }
                ?: store.dao.serverSeqAfter(store.owner, insert.groupId, sync.generation, restoredSeq)?.arrivalSeq
            val historicalUnique = historicalSlot != null &&
                historicalSlot < sync.nextArrivalSeq &&
                store.dao.messageByAuthor(
                    store.owner,
                    insert.sender,
                    insert.epoch,
                    insert.authorSeq
                ) == null
            // The slot is used only when it lies below nextArrivalSeq and no message shares this
            // author, epoch and authorSeq. Lift and settle run before the account, action and sync
            // shifts. The shifted flag then keeps the sync cursor from also being advanced.
            if (historicalUnique) {
                // Make room at the restored message's slot before inserting it there.
                store.dao.liftArrivals(store.owner, historicalSlot, HISTORY_ARRIVAL_LIFT)
                store.dao.settleArrivals(store.owner, HISTORY_ARRIVAL_LIFT)
                store.dao.shiftAccountArrivals(store.owner, historicalSlot)
                store.dao.shiftActionArrivals(store.owner, historicalSlot)
                store.dao.shiftSyncArrivals(store.owner, historicalSlot)
                arrival = historicalSlot
                shifted = true
            }
        }
        val storedEnvelope = canonical ?: insert.envelope
        // Only a live, non-history message with a deadline gets lifetime fields, a session id and
        // a session order.
        val lifetimeActive = insert.live && insert.liveUntilMs != null && !insert.history
        // The received time is kept only for history, otherwise now. The timestamp after the live
        // fields is set to now for the owner's own messages, withdraws, invalid targets, history
        // and meta kinds, and is null otherwise.
        val row = ChatMessageRow(
            insert.id,
            store.owner,
            insert.groupId,
            insert.sender,
            insert.epoch,
            insert.authorSeq,
            insert.kind,
            insert.sentAtMs,
            insert.receivedAtMs?.takeIf { insert.history } ?: now,
            arrival,
            insert.serverSeq,
            storedEnvelope,
            insert.sig,
            storedEndJson,
            storedEndSig,
            insert.blobId,
            insert.state,
            0,
            lifetimeActive,
            if (lifetimeActive) insert.liveUntilMs else null,
            if (lifetimeActive) ChatLiveSession.id else null,
            if (lifetimeActive) ChatLiveSession.nextOrder() else null,
            if (insert.sender == store.owner || withdrawTarget != null || invalidTarget ||
                insert.history || ChatMeta.isMeta(insert.kind)
            ) now else null,
            if (insert.history) now else null,
            insert.pinned,
            false,
            sync.generation,
            via = insert.via,
            withdrawTarget = withdrawTarget
        )
        // For prefetch the cursor is written from the selected row, not from the retargeted copy.
        // For example, arrival 42 sets nextArrivalSeq to 43.
        return if (store.dao.insertMessage(row) != -1L) {
            if (!insert.history && !shifted) {
                val base = if (prefetch != null) {
                    selected ?: error("Required value was null.")
                } else sync
                store.dao.putSync(base.copy(nextArrivalSeq = arrival + 1))
            }
            // The withdrawn target is discarded and its id is reported through withdrawn.
            if (withdrawnTarget != null) {
                store.discard(withdrawnTarget, now, true)
                store.advanceSeenCursor()
                withdrawn.element = withdrawnTarget.id
            }
            if (invalidTarget) store.advanceSeenCursor()
            // Meta kinds prune superseded entries for this group and generation.
            if (ChatMeta.isMeta(insert.kind)) {
                store.pruneSuperseded(insert.groupId, sync.generation)
            }
            if (storedEndJson != null) {
                completed.element = store.refreshComplete(insert.id)
            }
            // committed holds the row as re-read from the store, not the row that was built.
            committed.element = store.dao.message(store.owner, insert.id)
            ChatStore.Stored.NEW
        } else {
            // On a failed insert, a stored row with the same id is judged by the same comparison
            // as above; any other cause reports CONFLICT.
            store.dao.message(store.owner, insert.id)?.let { existing ->
                val existingCanonical = canonical?.let { it == ChatEnvelope.canonicalUnsigned(existing.envelope) } ?: (existing.envelope == insert.envelope)
                return if (existingCanonical) ChatStore.Stored.DUPLICATE else ChatStore.Stored.CONFLICT
            }
            store.dao.messageByAuthor(
                store.owner,
                insert.sender,
                insert.epoch,
                insert.authorSeq
            ) ?: return ChatStore.Stored.CONFLICT
            ChatStore.Stored.CONFLICT
        }
    }
}
