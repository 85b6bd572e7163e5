package video.pose.app.chat

/** Where decrypted speech is written — a seam so callers don't depend on the filesystem directly. */
interface SpeechScratch {
    /** A scratch file sized to hold [bytes] bytes, or null when none can be provided. The caller
     *  releases the returned lease with [SpeechScratchLease.release] when done. */
    fun open(bytes: Long): SpeechScratchLease?
}
