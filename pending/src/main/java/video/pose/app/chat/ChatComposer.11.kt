package video.pose.app.chat

import java.io.File

internal class ChatComposer(
    private val store: ChatStore,
    private val owner: String,
    /** Root for adopting received blob bytes; without it no blob is adopted. */
    private val fileRoot: File? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Failure reporter: why a blob was refused is reported here. */
    private val report: (String) -> Unit = {}
) {

    companion object

    /** Adopts received blob bytes into the local store: reserves space for the bytes,
     *  writes them to a partial file and hands that file to the store. Returns null
     *  when nothing was adopted. */
    private suspend fun adoptBlob(
        bytes: ByteArray,
        mime: String,
        width: Int?,
        height: Int?,
        what: String
    ): ChatEnvelope.Blob? {
        val root = fileRoot ?: return null
        val id = newBlobId()
        val sha = ChatEnvelope.sha256Hex(bytes)
        // A null reservation returns before any file is written, so there is nothing to give back.
        val token = store.reserveFor((bytes.size).toLong(), "photo")
            ?: return null
        val rel = ChatStore.incarnationPath(id, mime)
        val blob = ChatBlobRow(id, owner, mime, rel, bytes.size, sha, false, true, clock())
        val partFile = File(root, "$rel.part")
        // Stays false until the store accepts the file; the finally block uses it to decide on
        // cleanup, including after the early returns.
        var adopted = false
        try {
            // Any exception from creating directories or writing is treated as a failed write, not
            // thrown.
            val written = runCatching {
                partFile.parentFile?.mkdirs()
                partFile.writeBytes(bytes)
                true
            }.getOrDefault(false)
            if (!written) {
                report("event=chat $what write failed blob=$id")
                return null
            }
            adopted = runCatching { store.adoptBlobFile(blob, token, partFile) }
                .onFailure { report("event=chat $what adopt failed blob=$id ${describe(it)}") }
                .getOrDefault(false)
            if (!adopted) {
                report("event=chat $what refused blob=$id")
                return null
            }
        } finally {
            // A blob that was not adopted gives back its reservation and its partial
            // file, also when cancellation or an Error ends the attempt early.
            if (!adopted) {
                // Each cleanup step is wrapped on its own, so a failed release still lets the
                // partial file be deleted and never masks the original exception.
                runCatching { store.releaseToken(token) }
                runCatching { partFile.delete() }
            }
        }
        return ChatEnvelope.Blob(blobId = id, size = bytes.size, mime = mime,
            sha256 = sha, width = width, height = height)
    }

}
