package video.pose.app.chat

import java.io.DataInputStream
import java.io.File
import java.io.IOException

internal class StoreNearbyBlobs(private val store: ChatStore) : ChatNearbyBlobs {

    override suspend fun held(blobId: String): Boolean {
        val blob = store.blob(blobId) ?: return false
        val root = store.chatRoot ?: return false
        // Only non-empty blobs of at most 1 MiB are served.
        if (blob.size !in 1L..1_048_576L) return false
        val file = File(root, blob.path)
        // A file whose length differs from the recorded size counts as not held.
        return file.isFile && file.length() == blob.size
    }

    override suspend fun read(blobId: String): ChatNearbyHeldBlob? {
        val blob = store.blob(blobId) ?: return null
        val root = store.chatRoot ?: return null
        if (blob.size !in 1L..1_048_576L) return null
        val file = File(root, blob.path)
        if (!file.isFile || file.length() != blob.size) return null
        // The cast cannot overflow because size was capped at 1 MiB above.
        val bytes = ByteArray(blob.size.toInt())
        try {
            file.inputStream().use { input ->
                DataInputStream(input).readFully(bytes)
                // A byte past the recorded size means the file grew after the length check, so the
                // read is refused.
                if (input.read() != -1) return null
            }
        } catch (_: IOException) {
            return null
        }
        // The bytes must still hash to the recorded sha256; a corrupted file is never served.
        if (ChatEnvelope.sha256Hex(bytes) != blob.sha256) return null
        return ChatNearbyHeldBlob(bytes = bytes, mime = blob.mime)
    }

    override suspend fun store(blobId: String, mime: String, bytes: ByteArray, token: String?): Boolean {
        // Without a transfer token the commit is refused.
        token ?: return false
        var partial: File? = null
        return try {
            val root = store.chatRoot ?: return false
            // Verify the received bytes against the blob descriptor of the stored message:
            // any mismatch in id, mime, size or hash is refused, never stored.
            val message = store.messageForBlob(blobId) ?: return false
            val descriptor = ChatEnvelope.decodeEnvelope(message.envelope).blob ?: return false
            if (descriptor.id != blobId || descriptor.mime != mime ||
                descriptor.size != bytes.size.toLong() || descriptor.sha256 != ChatEnvelope.sha256Hex(bytes)) {
                return false
            }
            // Write the bytes to a ".part" file next to the target path and let the store
            // adopt the file and its row under the transfer token.
            val path = ChatStore.incarnationPath(blobId, mime)
            partial = File(root, "$path.part").also { part ->
                part.parentFile?.mkdirs()
                part.writeBytes(bytes)
            }
            val row = ChatBlobRow(
                blobId = blobId, owner = message.owner, mime = mime, path = path,
                size = bytes.size.toLong(), sha256 = descriptor.sha256,
                uploaded = false, pinned = false,
                lastUsedMs = System.currentTimeMillis(),
            )
            store.adoptBlobFile(row, token, partial)
        } finally {
            // Any .part file still on disk is removed on every exit, including refusals and
            // exceptions.
            partial?.delete()
            // The token is released on every path once the try is entered.
            store.releaseToken(token)
        }
    }
}
