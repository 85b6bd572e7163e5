package video.pose.app.chat

import kotlinx.coroutines.yield
import video.pose.app.chat.files.ChatFileDao
import video.pose.app.chat.files.ChatFileTransferRow
import video.pose.core.crypto.P256KeyPair

class ChatComposer(
    private val store: ChatStore,
    private val owner: String,
    private val key: () -> P256KeyPair?,
    private val clock: () -> Long,
    private val poke: () -> Unit,
    private val report: (String) -> Unit = {},
    private val fileDao: ChatFileDao? = null,
) {
    /**
     * Queues an upload row for [file] and sends its signed file event.
     * Returns the event id, or null when the file is refused or not sent.
     */
    suspend fun sendFile(
        file: ChatEnvelope.FileRef,
        sourceUri: String,
        caption: String?,
        expect: Pair<String, Long>?,
    ): String? {
        ChatEnvelope.validateFile(file)?.let {
            report("event=chat file refused rule=$it")
            return null
        }
        // Captions must be well-formed UTF-16 and at most 2000 chars; an empty caption is sent as
        // null.
        if (caption != null &&
            (!ChatEnvelope.isWellFormedUtf16(caption) ||
                caption.length > 2000)
        ) return null
        val files = fileDao ?: return null
        if (key() == null) return null
        val selection = store.selection() ?: return null
        val group = selection.groupId ?: return null
        if (!bound(group, selection.generation, expect)) return null

        val eventId = newEventId()
        // The transfer row is queued before the event is signed.
        files.put(
            ChatFileTransferRow(
                owner, file.id, "up", group, eventId, sourceUri, null,
                ByteArray(0), 0, "queued", null, clock(),
            ),
        )
        // A throw while signing falls through to the cleanup below instead of escaping.
        val stored = runCatching {
            signAndInsert(
                eventId, group, selection.generation, "file",
                caption?.takeIf { it.isNotEmpty() }, null,
                system = false,
                file = file,
            )
        }.onFailure { report("event=chat file sign failed id=$eventId ${describe(it)}") }
            .getOrNull()
        // DUPLICATE counts as sent: the event id is already stored.
        if (stored == ChatStore.Stored.NEW || stored == ChatStore.Stored.DUPLICATE) {
            report("event=chat file sent id=$eventId file=${file.id}")
            poke()
            return eventId
        }
        // An unsigned or refused event leaves no upload behind, so the queued row is dropped; a
        // failure while forgetting is swallowed so null is still returned.
        runCatching { files.forget(owner, file.id) }
        report("event=chat file not sent id=$eventId result=$stored")
        return null
    }

    suspend fun sendWithdraws(
        targets: List<String>,
        group: String,
        generation: Long,
    ): List<String> {
        val withdrawn = mutableListOf<String>()
        // Each target is withdrawn at most once; yield lets other coroutines run between sends.
        for (target in targets.distinct()) {
            if (sendWithdrawOne(target, group, generation)) withdrawn.add(target)
            yield()
        }
        // Poke only when something was withdrawn.
        if (withdrawn.isNotEmpty()) poke()
        return withdrawn
    }

    companion object
}
