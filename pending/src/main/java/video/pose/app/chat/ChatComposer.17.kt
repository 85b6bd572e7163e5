package video.pose.app.chat

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

// Prepares a spoken clip for a pending send, checks it, reserves a blob slot for it,
// and stores the file.
// newBlobId() is declared with the class's other members.
class ChatComposer(
    private val store: ChatStore,
    private val owner: String,
    private val synth: suspend (String) -> ChatAnswer<TtsClip>,
    private val fileRoot: File?,
    private val clock: () -> Long,
    private val ttsDeadlineMs: Long,
    private val scope: CoroutineScope
) {

    companion object

    private suspend fun prepareClipUnsafe(pending: ChatPendingSendRow): ChatEnvelope.Blob? {
        // Speak the quoted words with mention tokens removed.
        val prepared = TalkSpeechText.prepare(
            ChatEnvelope.MENTION_TOKEN.replace(PendingQuote.words(pending.text), "")
        )
        if (prepared.isEmpty()) return null
        // Checked before synthesis, so no speech is requested when there is nowhere to store it.
        val root = fileRoot ?: return null
        // A failed or timed-out synthesis yields no clip.
        val synthesized = withTimeoutOrNull(ttsDeadlineMs) {
            runCatching { synth(prepared.spoken) }.getOrNull()
        }
        val answer = (synthesized as? ChatAnswer.Value)?.value ?: return null
        // Validate the clip on the bytes in hand.
        if (answer.mime != "audio/mpeg") return null
        // Clips must hold 1 to 262144 bytes (256 * 1024).
        if (answer.bytes.isEmpty() || answer.bytes.size > 256 * 1024) return null
        // The declared size and hash must match the bytes actually received.
        if (answer.size != answer.bytes.size.toLong() ||
            answer.sha256 != ChatEnvelope.sha256Hex(answer.bytes)
        ) {
            return null
        }
        val blobId = newBlobId()
        // Reserved only after validation, so a rejected clip never holds a slot. A null token
        // means no clip.
        val token = store.reserveFor(answer.bytes.size.toLong(), "clip") ?: return null
        val blob = ChatBlobRow(
            blobId = blobId,
            chatId = owner,
            mime = answer.mime,
            relPath = ChatStore.incarnationPath(blobId, answer.mime),
            cbytes = answer.size,
            sha256 = answer.sha256,
            isThumb = false,
            isAttachment = true,
            createdAt = clock()
        )
        // The ".part" suffix keeps unfinished bytes off the blob's own path.
        val part = File(root, blob.relPath + ".part")
        // The pending row records the clip before the file lands; unless the store
        // adopts the file, the reservation is released and the part file deleted.
        var adopted = false
        try {
            store.setPendingClip(pending.id, blobId)
            val written = runCatching {
                part.parentFile?.mkdirs()
                part.writeBytes(answer.bytes)
                true
            }.getOrDefault(false)
            if (!written) return null
            adopted = store.adoptBlobFile(blob, token, part)
            if (!adopted) return null
        } finally {
            // This runs on every early return and on any exception, including cancellation. Until
            // adoptBlobFile returns true, the reservation is released and the part file removed,
            // and runCatching stops a cleanup failure from hiding the first one.
            if (!adopted) {
                runCatching { store.releaseToken(token) }
                runCatching { part.delete() }
            }
        }
        return ChatEnvelope.Blob(
            blobId = blobId, size = answer.size, mime = answer.mime, sha256 = answer.sha256
        )
    }

}
