package video.pose.app.chat

import video.pose.core.crypto.P256KeyPair
import java.util.concurrent.ConcurrentHashMap

class ChatComposer(
    private val store: ChatStore,
    private val key: () -> P256KeyPair?,
    private val poke: () -> Unit,
    internal val report: (String) -> Unit,
) {
    private val clipPolicy = ConcurrentHashMap<String, Boolean>()

    /**
     * Finishes a pending chat send: checks authority and keys, binds any link and clip,
     * signs and inserts the message, then clears the pending row.
     */
    internal suspend fun completePending(id: String, attemptClip: Boolean): Boolean {
        // No pending row means nothing is left to send, so this counts as done.
        val pending = store.pendingSend(id) ?: return true

        // Already stored: only drop the pending row if it really is the same message.
        val existing = store.message(id)
        if (existing != null) {
            // A stored message under this id with a different sender, group or generation keeps
            // the pending row and reports failure.
            if (existing.sender != pending.owner ||
                existing.groupId != pending.groupId ||
                existing.generation != pending.generation
            ) {
                return false
            }
            store.deletePendingSend(id)
            refreshPending()
            return true
        }

        val selection = store.selection()
        if (!mayComplete(pending, selection)) {
            if (attemptClip) {
                // Remembers that a clip was asked for while the send is held.
                clipPolicy[id] = true
            }
            report("event=chat send held id=$id reason=authority")
            return false
        }
        if (key() == null) {
            report("event=chat send keyless id=$id")
            return false
        }

        val (quote, words) = PendingQuote.split(pending.text)
        val ref = TalkLinks.detect(words)
        if (ref != null) {
            val linked = completeLink(pending, ref, attemptClip)
            // A non-null link result settles the send; null falls through to a plain text send.
            if (linked != null) {
                return linked
            }
        }

        // A clip already bound wins; a new one is prepared only when asked.
        val clip = boundClip(pending) ?: if (attemptClip) prepareClip(pending) else null

        val stored = signAndInsert(
            id,
            pending.groupId,
            pending.generation,
            "text",
            words,
            clip,
            pendingId = id,
            quote = quote,
        ) ?: return false

        when (stored) {
            // A duplicate means the message is already stored, so the pending row goes too.
            ChatStore.Stored.NEW, ChatStore.Stored.DUPLICATE -> {
                store.deletePendingSend(id)
                refreshPending()
            }
            ChatStore.Stored.STALE, ChatStore.Stored.PURGED, ChatStore.Stored.CONFLICT -> {
                report("event=chat send held id=$id result=$stored")
                return false
            }
            // These keep the pending row without a report.
            ChatStore.Stored.UNATTESTED, ChatStore.Stored.OVERQUOTA -> return false
        }

        report("event=chat sent id=$id clip=${clip != null}")
        poke()
        return true
    }
}
