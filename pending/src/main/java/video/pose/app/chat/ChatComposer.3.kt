package video.pose.app.chat

import video.pose.core.crypto.P256KeyPair

/**
 * The sending half of the chat feature.
 */
class ChatComposer(
    private val store: ChatStore,
    private val key: () -> P256KeyPair?,
    private val poke: () -> Unit,
    private val report: (String) -> Unit,
) {
    suspend fun sendRun(
        ref: ChatEnvelope.Run,
        caption: String?,
        thumb: PreparedPicture?,
        expect: Pair<String, Long>,
        readable: () -> Boolean,
    ): String? {
        // Normalised before validation, so a null or negative duration is checked and sent as 0,
        // and a title is judged after trimming.
        val wasteful = ref.copy(
            title = ref.title?.trim(),
            durationMs = ref.durationMs?.coerceAtLeast(0) ?: 0L,
        )
        ChatEnvelope.validateRun(wasteful)?.let {
            report("event=chat run refused rule=$it")
            return null
        }
        if (caption != null) {
            // Checked first because encodeToByteArray would replace lone surrogates, making the
            // byte count describe different text.
            if (!ChatEnvelope.isWellFormedUtf16(caption)) {
                report("event=chat run refused rule=caption"); return null
            }
            // Both limits apply: 2000 emoji are 2000 code points (4000 UTF-16 chars) but 8000
            // UTF-8 bytes, so the byte rule refuses them.
            if (caption.codePointCount(0, caption.length) >
                2000
            ) { report("event=chat run refused rule=caption.chars"); return null }
            if (caption.encodeToByteArray().size > 4096) {
                report("event=chat run refused rule=caption.bytes"); return null
            }
        }
        if (thumb != null) {
            if (thumb.bytes.isEmpty() ||
                thumb.bytes.size > 40960L
            ) { report("event=chat run refused rule=thumb.bytes"); return null }
            if (!ChatEnvelope.isValidMime(thumb.mime)) {
                report("event=chat run refused rule=thumb.mime"); return null
            }
            if ((thumb.width == null) != (thumb.height == null)) {
                report("event=chat run refused rule=thumb.dimensions"); return null
            }
            thumb.width?.let {
                if (it !in 1..100000) {
                    report("event=chat run refused rule=thumb.width"); return null
                }
            }
            thumb.height?.let {
                if (it !in 1..100000) {
                    report("event=chat run refused rule=thumb.height"); return null
                }
            }
        }
        // Returns null without a report when no key exists.
        key() ?: return null
        val selection = store.selection() ?: return null
        val group = selection.groupId ?: return null
        // Checked before the blob is adopted, so a refused send leaves no
        // orphaned bytes behind.
        if (!bound(group, selection.generation, expect)) return null
        val blob = thumb?.let {
            adoptBlob(
                it.bytes, it.mime, it.width.takeIf { _ -> it.height != null },
                it.height.takeIf { _ -> it.width != null }, "run thumb",
            )
        }
        val id = newMessageId()
        // A signing exception yields null and falls through to the blob discard below.
        val stored = runCatching {
            signAndInsert(
                id, group, selection.generation, "run", caption,
                blob, wasteful, null, readable = readable,
            )
        }.onFailure {
            report("event=chat run sign failed id=$id ${describe(it)}")
        }.getOrNull()
        // A duplicate counts as sent, so retries still return the id and poke.
        return when (stored) {
            ChatStore.Stored.NEW, ChatStore.Stored.DUPLICATE -> {
                report("event=chat run sent id=$id blob=${blob?.id}")
                poke()
                id
            }
            else -> {
                // Nothing references this blob any more.
                if (blob != null) {
                    // Discard failures are ignored so the send still reports and returns null.
                    runCatching { store.discardUnreferencedBlob(blob.id) }
                }
                report("event=chat run not sent id=$id result=$stored")
                null
            }
        }
    }

    companion object
}
