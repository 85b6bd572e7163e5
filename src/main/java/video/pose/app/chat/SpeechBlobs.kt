package video.pose.app.chat

/** The sliver of the blob store speech prefetch needs: fetching a clip by id. */
interface SpeechBlobs {
    /** Fetch blob [blobId], waiting up to [waitMs] for it. */
    fun clip(blobId: String, waitMs: Long): ByteArray?
}
