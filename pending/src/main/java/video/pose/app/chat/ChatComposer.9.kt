package video.pose.app.chat

import video.pose.core.crypto.P256KeyPair

class ChatComposer(
    private val store: ChatStore,
    /** Current device key, or null when none exists. */
    private val key: () -> P256KeyPair?,
    /** Invoked after every send that was stored as new or duplicate. */
    private val poke: () -> Unit,
    internal val report: (String) -> Unit,
) {

    companion object

    /**
     * Send a LINK message with an optional caption.
     *
     * [cover] is the optional thumbnail. It is adopted as a blob only when it is
     * non-empty, at most 40960 bytes and has a valid "image/" MIME type. Width and
     * height are passed on only as a pair. The blob is discarded again when the
     * message was not stored as new or duplicate.
     *
     * Returns the message id, or null when the message was not sent.
     */
    suspend fun sendLink(
        link: ChatEnvelope.Link,
        caption: String?,
        cover: PreparedPicture?,
        expect: Pair<String, Long>,
    ): String? {
        val refused = ChatEnvelope.validateLink(link)
        if (refused != null) {
            report("event=chat link refused rule=$refused")
            return null
        }
        // Both caption limits apply: 2000 emoji are 2000 code points but 8000 UTF-8 bytes, so they
        // fail the 4096-byte limit.
        if (caption != null && (!ChatEnvelope.isWellFormedUtf16(caption) ||
                caption.codePointCount(0, caption.length) > 2000 ||
                caption.encodeToByteArray().size > 4096)
        ) return null
        if (key() == null) return null
        val thread = store.selection() ?: return null
        val groupId = thread.groupId ?: return null
        if (!bound(groupId, thread.generation, expect)) return null

        val newBlob: ChatEnvelope.Blob? =
            cover?.takeIf { it.bytes.isNotEmpty() }
                ?.takeIf {
                    it.bytes.size <= 40960L &&
                        it.mime.startsWith("image/") &&
                        ChatEnvelope.isValidMime(it.mime)
                }
                ?.let {
                    // Width and height survive only as a pair: width 320 with a null height drops
                    // both.
                    val w = it.width?.takeIf { _ -> it.height != null }
                    val h = it.height?.takeIf { _ -> it.width != null }
                    adoptBlob(it.bytes, it.mime, w, h, "link cover")
                }
        val id = newMessageId()
        // An empty caption is sent as no text.
        val body = caption?.ifEmpty { null }
        // Catching the signing failure leaves stored null, so the cover is still discarded below.
        val stored = try {
            signAndInsert(
                id = id,
                groupId = groupId,
                generation = thread.generation,
                body = "link",
                text = body,
                blob = newBlob,
                link = link,
            )
        } catch (t: Throwable) {
            report("event=chat link sign failed id=$id ${describe(t)}")
            null
        }
        // A duplicate counts as sent and returns the new id.
        if (stored === ChatStore.Stored.NEW || stored === ChatStore.Stored.DUPLICATE) {
            report("event=chat link sent id=$id provider=${link.provider} blob=${newBlob?.id}")
            poke()
            return id
        }
        // The cover was adopted before signing, so it is removed here; runCatching keeps a failed
        // discard from changing the null result.
        newBlob?.let { runCatching { store.discardUnreferencedBlob(it.id) } }
        report("event=chat link not sent id=$id result=$stored")
        return null
    }
}
