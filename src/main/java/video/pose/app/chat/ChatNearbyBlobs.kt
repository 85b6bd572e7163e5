/*
 * Defines suspending check, read and store operations on blobs keyed by id, plus a companion no-op
 * instance.
 */
package video.pose.app.chat

interface ChatNearbyBlobs {
    suspend fun held(blobId: String): Boolean

    suspend fun read(blobId: String): ChatNearbyHeldBlob?

    suspend fun store(blobId: String, mime: String, bytes: ByteArray, token: String?): Boolean

    companion object {
        /** Store that holds nothing and accepts nothing. */
        val NONE: ChatNearbyBlobs = object : ChatNearbyBlobs {
            override suspend fun held(blobId: String): Boolean = false

            override suspend fun read(blobId: String): ChatNearbyHeldBlob? = null

            // Drops the bytes and returns false, so later held or read calls still find nothing.
            override suspend fun store(blobId: String, mime: String, bytes: ByteArray, token: String?): Boolean = false
        }
    }
}
