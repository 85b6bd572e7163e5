package video.pose.app.chat

import video.pose.core.crypto.P256KeyPair

// Composes and sends chat messages: withdrawing a message and sending reactions and edits.
// Members used here but declared elsewhere in the class:
//   private suspend fun metaTarget(target: String, group: String, generation: Long): ChatMessageRow?
//   private suspend fun sendMeta(group: String, generation: Long, kind: String, react: JsonObject? = ..., edit: JsonObject? = ..., ...): ChatMeta.Sent
//   private fun newEventId(): String
//   private fun describe(t: Throwable): String
//   private suspend fun signAndInsert(messageId: String, group: String, generation: Long, kind: String, ...): ChatStore.Stored
class ChatComposer(
    private val store: ChatStore,
    /** This identity's sender id, compared with a message's sender. */
    private val owner: String,
    /** This device's chat identity, or null when there is none. */
    private val key: () -> P256KeyPair?,
    /** Diagnostic sink. */
    private val report: (String) -> Unit,
) {
    companion object

    /**
     * Withdraw one message [target] in [group] at [generation]. The selected channel must match
     * [group] and [generation]; the target must be this identity's own message, or the account
     * must be a member, and it must not already be a withdraw.
     *
     * Returns whether the event was stored as new. A refusal or a sign/store failure is a
     * quiet `false` with a diagnostic naming the id.
     */
    private suspend fun sendWithdrawOne(target: String, group: String, generation: Long): Boolean {
        // Without an identity nothing can be signed, so refuse before reading the store.
        key() ?: return false
        val selection = store.selection() ?: return false
        if (selection.groupId != group || selection.generation != generation) {
            report("event=chat withdraw refused rule=channel")
            return false
        }
        val row = store.message(target)
        val allowed =
            row != null && (row.sender == owner || store.accountMember()) &&
                row.kind != "withdraw" && row.groupId == group && row.generation == generation
        if (!allowed) {
            report("event=chat withdraw refused rule=target id=$target")
            return false
        }
        val eventId = newEventId()
        val stored =
            runCatching {
                signAndInsert(
                    eventId, group, generation, "withdraw", null, null,
                    withdraw = ChatEnvelope.Withdraw(target),
                    notify = false,
                )
            }
                .onFailure { report("event=chat withdraw sign failed id=$eventId ${describe(it)}") }
                .getOrNull()
        // A null from a caught failure also lands here, so a sign/store error gets both
        // diagnostics. Any result other than NEW, such as an already-stored event, returns false.
        if (stored != ChatStore.Stored.NEW) {
            report("event=chat withdraw not sent id=$eventId result=$stored")
            return false
        }
        report("event=chat withdraw sent id=$eventId target=$target")
        return true
    }

    // ---- Reactions / edit -------------------------------------------------

    /**
     * React to [target] with a display [emoji], or `null` to clear this identity's reaction.
     * An emoji that fails validation, or a target that cannot be resolved, is a quiet refusal.
     */
    suspend fun sendReact(
        target: String,
        emoji: String?,
        group: String,
        generation: Long,
    ): ChatMeta.Sent {
        // Null skips validation because it clears the reaction rather than setting one.
        if (emoji != null && !ChatMeta.validEmoji(emoji)) return ChatMeta.Sent.REFUSED
        val row = metaTarget(target, group, generation) ?: return ChatMeta.Sent.REFUSED
        val meta = ChatMeta.reactBody(target, row.sender, emoji)
        return sendMeta(group, generation, "react", meta)
    }

    /**
     * Edit [target], a text message this identity sent, to [text]. Blank, too long
     * (over 2000 chars or 4096 UTF-8 bytes) or malformed UTF-16 text is refused.
     */
    suspend fun sendEdit(
        target: String,
        text: String,
        group: String,
        generation: Long,
    ): ChatMeta.Sent {
        // Both limits apply because a character can take up to 4 UTF-8 bytes. For example, 1366
        // three-byte characters pass the 2000-char limit but come to 4098 bytes and are refused.
        if (text.isBlank() || text.length > 2000 ||
            text.toByteArray(Charsets.UTF_8).size > 4096 ||
            !ChatEnvelope.isWellFormedUtf16(text)
        ) {
            return ChatMeta.Sent.REFUSED
        }
        val row = metaTarget(target, group, generation) ?: return ChatMeta.Sent.REFUSED
        // Only this identity's own text messages can be edited; a member may withdraw others'
        // messages but not edit them.
        if (row.kind != "text" || row.sender != owner) return ChatMeta.Sent.REFUSED
        // Mention ids, or null when the text mentions no one.
        val mentions = ChatEnvelope.mentionIds(text).takeIf { it.isNotEmpty() }
        val meta = ChatMeta.editBody(target, text, mentions)
        // Named so the body fills the edit slot; sendReact passes its body positionally as react.
        return sendMeta(group, generation, "edit", edit = meta)
    }
}
