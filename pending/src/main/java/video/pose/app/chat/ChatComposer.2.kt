package video.pose.app.chat

import java.io.File
import video.pose.core.crypto.P256KeyPair

class ChatComposer(
    private val store: ChatStore,
    private val key: () -> P256KeyPair?,
    // The file store blob bytes live in. Sending a picture needs it.
    private val fileRoot: File? = null,
    // Runs after each own message is stored.
    private val poke: () -> Unit = {},
    private val report: (String) -> Unit = {},
) {
    /**
     * Seals a picture to the selected group and stores it, returning the new
     * message's id, or null when nothing would be sent.
     */
    @Suppress("ReturnCount")
    suspend fun sendPicture(
        picture: PreparedPicture,
        expect: Pair<String, Long>? = null,
    ): String? {
        val bytes = picture.bytes
        // The limit is 1 MiB (1024 × 1024 bytes), checked before any blob is written.
        if (bytes.isEmpty() || bytes.size > 1048576) return null
        val caption = picture.caption
        // Counted in code points, so an emoji written as a surrogate pair counts once.
        if (caption != null && caption.codePointCount(0, caption.length) > 2000) return null
        if (fileRoot == null || key() == null) return null
        val selection = store.selection() ?: return null
        val group = selection.groupId ?: return null
        if (!bound(group, selection.generation, expect)) return null

        val mime = picture.mime
        // Dimensions are passed on only as a pair; a lone one is dropped.
        val width = picture.width?.takeIf { picture.height != null }
        val height = picture.height?.takeIf { picture.width != null }

        // The blob exists from here on, so every later failure must reach the reclaim below.
        val blob = adoptBlob(bytes, mime, width, height, "picture") ?: return null
        val id = newMessageId()
        // A signing failure leaves stored null, so it takes the else branch and the blob is
        // reclaimed.
        val stored =
            runCatching { signAndInsert(id, group, selection.generation, "picture", caption, blob) }
                .onFailure { report("event=chat picture sign failed id=$id ${describe(it)}") }
                .getOrNull()
        return when (stored) {
            // A duplicate counts as sent: the id is returned and poke still runs.
            ChatStore.Stored.NEW, ChatStore.Stored.DUPLICATE -> {
                report("event=chat picture sent id=$id blob=${blob.id}")
                poke()
                id
            }
            else -> {
                // No stored message references the blob, so reclaim it.
                runCatching { store.discardUnreferencedBlob(blob.id) }
                report("event=chat picture not sent id=$id result=$stored")
                null
            }
        }
    }

    companion object
}
