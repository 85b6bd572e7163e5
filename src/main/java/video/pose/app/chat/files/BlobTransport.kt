package video.pose.app.chat.files

/** Raw HTTP against a previously issued read/write URL. */
interface BlobTransport {
    suspend fun get(url: String, maxBytes: Int): Pair<Int, ByteArray>
    /**
     * Unlike get, this returns only an Int and no body.
     */
    suspend fun put(url: String, headers: Map<String, String>, body: ByteArray): Int
}
