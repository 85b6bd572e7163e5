/*
 * Encodes PCM byte ranges into packets handed to drain; finish flushes.
 */
package video.pose.app.chat

internal interface TalkEncoder {
    val preSkipSamples: Int?
    fun encode(pcm: ByteArray, offset: Int, size: Int, drain: (ByteArray) -> Unit)
    fun finish(drain: (ByteArray) -> Unit)
    fun close()
}
